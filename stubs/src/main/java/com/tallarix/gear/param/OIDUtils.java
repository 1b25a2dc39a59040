package com.tallarix.gear.param;

import java.util.regex.Pattern;

/**
 * Stand-in for the host library's OIDUtils: parses OIDs. getFrom(0xFF16) equals
 * getFrom("0xFF16"); text that is no OID gives null.
 */
public final class OIDUtils {
	private static final Pattern NUMBER = Pattern.compile("0[xX]\\p{XDigit}{1,8}");
	private static final Pattern NAME = Pattern.compile("[\\w-]+(\\.[\\w-]+)*");

	private OIDUtils() {
	}

	public static ObjectID getFrom(int oid) {
		return new ObjectID(String.format("0x%04X", oid));
	}

	public static ObjectID getFrom(String oid) {
		if (oid == null) {
			return null;
		}
		if (NUMBER.matcher(oid).matches()) {
			return getFrom(Integer.parseUnsignedInt(oid.substring(2), 16));
		}
		return NAME.matcher(oid).matches() ? new ObjectID(oid) : null;
	}
}
