/*
 * Turns a wildcard into a regular expression once, in the constructor, and then accept tests each
 * whole name against it.
 */
package fs.handles;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/** Windows wildcard match for a directory listing: '*' any run, '?' one character, no case. */
public final class FileNameFilter implements FilenameFilter {

    private Pattern pattern;

    public FileNameFilter(String wildcard) {
        StringBuilder re = new StringBuilder();
        // "*.*" names every file, with or without a dot, as on Windows
        if (wildcard.equals("*.*")) {
            wildcard = "*";
        }
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                // Quoting every other character keeps regex characters such as '.' literal. So
                // "a?.TXT" matches "ab.txt" but not "abXtxt".
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets '*' and '?' also match line breaks in a name.
        pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    @Override
    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }
}
