package host;

import com.ibm.ad.oauth2.Utils;
import com.ibm.ad.oauth2.fileservice.FileAuthUtils;
import com.ibm.ad.oauth2.fileservice.FileAuthUtils.FileExtraContentConsumer;
import com.ibm.ad.oauth2.service.SSOService;

import java.nio.charset.Charset;
import java.nio.file.Path;

/**
 * The host's part in one short example: starts the plug-in in its Host, then does what a calling plug-in
 * does: signs in, prints the user and, for each path on the command line, the file's content and extra
 * content from the file service (whose encoding the setting <code>fileservice.encoding</code> names), and
 * signs out. Exits with 1 when the sign-in fails.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Charset encoding = Charset.forName(System.getProperty("fileservice.encoding", "UTF-8"));
		try (Host host = new Host(encoding)) {
			SSOService sso = Utils.getSSOService();
			sso.addListener(event -> System.out.println("event: " + event));
			System.out.println("checkIdentity: " + Utils.checkIdentity());
			sso.login();
			if (!sso.isAuthenticated()) {
				System.out.println("sign-in failed");
				System.exit(1);
			}
			System.out.println("user: " + sso.getUser());
			for (String arg : args) {
				String path = Path.of(arg).toAbsolutePath().toString();
				String text = FileAuthUtils.getFileContent(path).getContent();
				System.out.println("== content of " + path + ":\n" + text);
				FileExtraContentConsumer extra = (FileExtraContentConsumer) FileAuthUtils.getFileContent(path, true);
				System.out.println("== extra content of " + path + ": " + extra.getContent().length()
						+ " characters in " + encoding + ", the same text: " + text.equals(extra.getContent())
						+ ", expanded: " + extra.isExpanded());
			}
			sso.logout();
		}
	}
}
