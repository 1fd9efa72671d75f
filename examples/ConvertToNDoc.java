/*
 * Sends FILE to the converter at HOST:PORT for conversion to ndoc and writes the answer to
 * standard output. Run after the build: java -cp target/classes examples/ConvertToNDoc.java HOST:PORT FILE
 */
import com.dalvaza.converter.http.HTTPRemoteConverter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConvertToNDoc {

	public static void main(String[] args) throws IOException {
		File file = new File(args[1]);
		try (InputStream input = new FileInputStream(file)) {
			System.out.write(new HTTPRemoteConverter(args[0]).convertToNDocBuffer(input, file.getName(), 60));
		}
		System.out.flush();
	}
}
