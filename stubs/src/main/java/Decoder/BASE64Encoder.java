// Stand-in for the Decoder package, which no registry serves: the encoder the log writer calls,
// handing on to java.util.Base64.
package Decoder;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
