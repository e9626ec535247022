/*
 * Loads every entry of the bundled /res.pak into memory on the first loadArchive call and serves
 * entries by name as byte arrays or streams. Later calls return at once because resourceNames is
 * already set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceArchive {
	public static String[] resourceNames;
	public static byte[][] resourceData;
	
	public static void unload(){
	}
	
	public static void loadArchive(String filename) throws Exception {
		if (resourceNames == null){
			Object x = GameMidlet.instance;
			DataInputStream dis = new DataInputStream(x.getClass().getResourceAsStream("/res.pak"));
			dis.readInt();
			// This is the header size in bytes. Each 32-byte entry holds a 24-byte padded name
			// (trimmed here), an offset and a length, so a size of 96 gives three entries. Data
			// blocks then follow in entry order.
			int totalLength = dis.readInt();
			
			resourceNames = new String[totalLength / 32];
			int[] resourceOffsets = new int[totalLength / 32];
			int[] resourceLengths = new int[totalLength / 32];
			
			byte[] bArray = new byte[24];
			
			for(int i = 0, lenSum = 0; lenSum < totalLength; i++){
				lenSum += 32;
				dis.readFully(bArray);
				resourceNames[i] = (new String(bArray)).trim();
				resourceOffsets[i] = dis.readInt();
				resourceLengths[i] = dis.readInt();
			}
			
			resourceData = new byte[resourceNames.length][];
			for (int i = 0; i < resourceNames.length; i++) {
				resourceData[i] = new byte[resourceLengths[i]];
				dis.readFully(resourceData[i]);
			}
			dis.close();
		}
	}
	
	/**
	 * Linear search by exact name; returns null when the name is absent.
	 */
	public static byte[] findResource(String name){
	    for(int i = 0; i < resourceNames.length; i ++)
	      if(name.equals(resourceNames[i])) return resourceData[i];
	    
	    return null;
	}
	
	public static InputStream openResource(String name) throws Exception {
		return new ByteArrayInputStream(findResource(name));		
	}
	
	
}
