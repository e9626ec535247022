import java.io.DataInputStream;

/**
 * The game's string table. local.bin holds a short count, then that many strings written with
 * writeUTF, indexed from 0.
 */
public class Strings {
	private static String[] table;

	public static void load(String filename) throws Exception {
		DataInputStream dis = new DataInputStream(Strings.class.getResourceAsStream(filename));
		table = new String[dis.readShort()];
		for (int i = 0; i < table.length; i++) {
			table[i] = dis.readUTF();
		}
		dis.close();
	}

	public static String get(int index) {
		return table[index];
	}

	/**
	 * Replaces each placeholder %0, %1, ... with the argument of that index.
	 */
	public static String format(int index, String[] args) {
		String s = table[index];
		for (int i = 0; i < args.length; i++) {
			int at = s.indexOf("%" + i);
			if (at >= 0) {
				s = s.substring(0, at) + args[i] + s.substring(at + 2);
			}
		}
		return s;
	}
}
