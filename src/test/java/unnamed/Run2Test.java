/*
 * Tests the restructure entry point on pipe-separated text. -b picks input columns by index in the
 * given order, -1 adds an empty column, and -c picks the output compression and its file suffix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Run2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void restructureTextKeepsTheChosenColumnsInOrder() throws Exception {
		String in = RunTest.file(tmp, "in.txt", "a|b|c\nd|e\nf|g|h|i\n");
		String plain = tmp.getRoot() + "/plain";
		Run.main(new String[] {"Run2", RunTest.options("-i " + in + " -o " + plain + " -b 2,1,-1 -c none")});
		assertTrue(new File(plain, "part-r-00000").exists());
		// Row "d|e" has no column 2, so that position comes out empty; sorting puts "|e|" last.
		assertEquals(List.of("c|b|", "h|g|", "|e|"), RunTest.lines(plain));

		// Only the text before ':' in an index is read.
		String gzip = tmp.getRoot() + "/gzip";
		Run.main(new String[] {"Run2", RunTest.options("-i " + in + " -o " + gzip + " -b 2:S,1:S,-1 -c gzip")});
		// Gzip output gets the .gz suffix, which lines() uses to pick the codec for reading.
		assertTrue(new File(gzip, "part-r-00000.gz").exists());
		assertEquals(List.of("c|b|", "h|g|", "|e|"), RunTest.lines(gzip));
	}
}
