// Stand-in for the Decoder package, which no registry serves. The log file is the suite hiding its
// own text from a reader, so this decoder is not written to work: it always refuses.
package Decoder;

import java.io.IOException;

public class BASE64Decoder {

	public byte[] decodeBuffer(String data) throws IOException {
		throw new IOException("decoding the log file is withheld");
	}
}
