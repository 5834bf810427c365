/*
 * Scans every Java source under src/main/java for calls Messages.getString(X.class, "key"). It
 * loads X from the package of the file that holds the call and fails when the text for the key
 * starts with "!", the form a missing key takes.
 */
package com.ibm.ad.oauth2.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void everyKeyTheCodeReadsHasItsText() throws Exception {
		Pattern call = Pattern.compile("Messages\\.getString\\(\\s*(\\w+)\\.class\\s*,\\s*\"([^\"]+)\"");
		Path sources = Path.of("src/main/java");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(sources)) {
			files = walk.filter(file -> file.toString().endsWith(".java")).toList();
		}
		for (Path file : files) {
			String pkg = sources.relativize(file.getParent()).toString().replace('/', '.');
			Matcher matcher = call.matcher(Files.readString(file));
			while (matcher.find()) {
				// X must be in the caller's own package, since only that package is put in front
				// of the name; a class from any other package ends in ClassNotFoundException.
				Class<?> resourceClass = Class.forName(pkg + "." + matcher.group(1));
				String text = Messages.getString(resourceClass, matcher.group(2));
				assertFalse(text.startsWith("!"), file + ": " + text);
			}
		}
	}
}
