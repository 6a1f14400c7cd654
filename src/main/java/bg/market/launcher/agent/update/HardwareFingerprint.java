package bg.market.launcher.agent.update;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Отпечатък на машината — диск, дънна платка и MAC, всяко поле солено с SHA-256 на лицензния ключ.
 */
public final class HardwareFingerprint {

	private HardwareFingerprint() {
	}

	/** SHA-256 на лицензния ключ в hex; {@code null} за празен ключ. */
	public static String licenseKeySha256(String licenseKey) {
		if (licenseKey == null || licenseKey.isBlank()) {
			return null;
		}
		try {
			var digest = MessageDigest.getInstance("SHA-256");
			// The key is trimmed first, so surrounding whitespace does not change the hash.
			return HexFormat.of().formatHex(
					digest.digest(licenseKey.trim().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException noSha256) {
			throw new IllegalStateException(noSha256);
		}
	}

	/** Отпечатъкът за даден хеш на ключа; {@code null} за празен хеш. */
	public static Fingerprint compute(String licenseKeySha256) {
		if (licenseKeySha256 == null || licenseKeySha256.isBlank()) {
			return null;
		}
		// Each field is read and hashed separately, so one unreadable source leaves only that
		// field null.
		return new Fingerprint(
				salted(licenseKeySha256, "disk", diskSerial()),
				salted(licenseKeySha256, "board", board()),
				salted(licenseKeySha256, "mac", mac()));
	}

	/** Солените стойности; поле е {@code null}, ако не е могло да се прочете. */
	public record Fingerprint(String disk, String board, String mac) {
		public boolean isEmpty() {
			return disk == null && board == null && mac == null;
		}
	}

	private interface Kernel32 extends Library {
		boolean GetVolumeInformationW(WString rootPath, Pointer volumeName, int volumeNameSize,
				IntByReference serialNumber, IntByReference maxComponentLength, IntByReference flags,
				Pointer fileSystemName, int fileSystemNameSize);

		int GetSystemFirmwareTable(int firmwareTableProviderSignature, int firmwareTableId,
				Pointer buffer, int bufferSize);
	}

	/** Подписът на доставчика на SMBIOS таблицата за GetSystemFirmwareTable. */
	private static final int RSMB = ('R' << 24) | ('S' << 16) | ('M' << 8) | 'B';

	private static final int FIRMWARE_TABLE_BUFFER = 65_536;

	/** Имена на адаптери, които не се броят за физически. */
	private static final Pattern VIRTUAL_ADAPTER = Pattern.compile(
			"(?i)hyper-v|virtualbox|virtual|vmware|vpn|tap-|wan miniport|bluetooth|loopback|pseudo");

	/** Серийният номер на том C: в hex; само под Windows. */
	static String diskSerial() {
		if (!windows()) {
			return null;
		}
		// Throwable is caught so that a native library failing to load, which is an Error, also
		// yields null.
		try {
			var serial = new IntByReference();
			var ok = kernel32().GetVolumeInformationW(new WString("C:\\"), Pointer.NULL, 0,
					serial, null, null, Pointer.NULL, 0);
			var value = serial.getValue();
			// A failed call or a zero serial means unknown. Integer.toHexString shows the serial
			// unsigned, so a negative int becomes eight hex digits.
			return ok && value != 0 ? Integer.toHexString(value) : null;
		} catch (Throwable libraryUnavailable) {
			return null;
		}
	}

	/** Идентификаторът на дънната платка от SMBIOS таблицата; само под Windows. */
	static String board() {
		if (!windows()) {
			return null;
		}
		try {
			var buffer = new Memory(FIRMWARE_TABLE_BUFFER);
			var needed = kernel32().GetSystemFirmwareTable(RSMB, 0, buffer, (int) buffer.size());
			// needed is the size the table requires. 8 or less is taken as no table, and more than
			// the buffer means only part was written, so neither is parsed.
			if (needed <= 8 || needed > FIRMWARE_TABLE_BUFFER) {
				return null;
			}
			return SmbiosTable.boardIdentity(buffer.getByteArray(0, needed));
		} catch (Throwable libraryUnavailable) {
			return null;
		}
	}

	/** Най-малкият физически MAC адрес сред адаптерите, в hex. */
	static String mac() {
		try {
			var candidates = new ArrayList<byte[]>();
			var interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				var mac = hardwareAddress(interfaces.nextElement());
				if (mac != null) {
					candidates.add(mac);
				}
			}
			// Taking the smallest address makes the result independent of the order in which
			// interfaces are listed.
			byte[] best = null;
			for (var mac : candidates) {
				if (best == null || compare(mac, best) < 0) {
					best = mac;
				}
			}
			return best == null ? null : HexFormat.of().formatHex(best);
		} catch (Throwable libraryUnavailable) {
			return null;
		}
	}

	/**
	 * Глобалният 6-байтов MAC на интерфейса, или {@code null} за loopback, виртуален или нулев адрес.
	 */
	private static byte[] hardwareAddress(NetworkInterface nic) {
		try {
			if (nic.isLoopback() || nic.isVirtual()) {
				return null;
			}
			// Both the display name and the system name are matched, so a virtual adapter is
			// caught by either.
			var name = (nic.getDisplayName() == null ? "" : nic.getDisplayName()) + " " + nic.getName();
			if (VIRTUAL_ADAPTER.matcher(name).find()) {
				return null;
			}
			var mac = nic.getHardwareAddress();
			// локално администрираните адреси не са на хардуера
			if (mac == null || mac.length != 6 || (mac[0] & 0x02) != 0) {
				return null;
			}
			// An all-zero address is rejected, and any non-zero byte accepts it.
			for (var b : mac) {
				if (b != 0) {
					return mac;
				}
			}
			return null;
		} catch (SocketException unreadable) {
			return null;
		}
	}

	/** Сравнява байтовете без знак. */
	private static int compare(byte[] a, byte[] b) {
		// Only a's length is walked. Every candidate is exactly 6 bytes, so both arrays have equal
		// length.
		for (var i = 0; i < a.length; i++) {
			var diff = (a[i] & 0xff) - (b[i] & 0xff);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static boolean windows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	private static Kernel32 kernel32() {
		return Native.load("kernel32", Kernel32.class);
	}

	private static String salted(String licenseKeySha256, String field, String value) {
		if (value == null) {
			return null;
		}
		try {
			var digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest
					.digest((licenseKeySha256 + "|" + field + "|" + value)
							.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException noSha256) {
			throw new IllegalStateException(noSha256);
		}
	}
}
