/*
 * Static wrappers that convert between Base64 text and bytes using dnsjava's base64 utility.
 */
package net.jallelio.textone.asmack;

import org.xbill.DNS.utils.base64;

public class Base64Utils {

    public static byte[] decode(final String in) {
        return base64.fromString(in);
    }

    public static String encode(final byte[] in) {
        return base64.toString(in);
    }

}
