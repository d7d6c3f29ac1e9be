import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs FastqStats as a user does, each case in a child JVM: main calls System.exit on the usage
 * paths and keeps its totals in a static map.
 */
public class FastqStatsTest {
	private static final String HEADER = "#Sample_ID\tTotal_Reads\tTotal_Bases\tTotal_Reads_with_Ns\tN_Reads%\tA%\tT%\tC%\tG%\tN%\tError%\tQ20%\tQ30%\tGC%";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportSumsPlainAndGzippedFilesPerSampleInListOrder() throws Exception {
		// 'I' is Q40, '5' is Q20, '+' is Q10 and '?' is Q30 with offset 33
		File a = write("a.fq", "@r1\nACGTN\n+\nIIIII\n@r2\nacgg\n+\n5555\n", false);
		// Files listed for one sample are summed, plain or gzipped: s1 has 5+4+4 = 13 bases, and 3
		// of them are N.
		File b = write("b.fq.gz", "@r3\nTTNN\n+\n++++\n", true);
		File c = write("c.fq", "@r4\nGGCC\n+\n????\n", false);
		// a blank line and a sample ID with no file give no row
		File list = write("list.tsv", "s2\t" + c + "\n\n#s3\t" + c + "\ns4\ns1\t" + a + "\t" + b + "\n", false);
		String[] out = run("-t", "1", "-i", list.getPath());
		assertEquals("0", out[0]);
		// Error% comes from the mean quality, not from the mean error rate. s1 averages (5*40 +
		// 4*20 + 4*10)/13 = 24.62, and 10^(-2.462) gives 0.3455%. Lowercase "acgg" counts toward
		// A, C and G.
		assertEquals(HEADER + "\n"
				+ "s2\t1\t4\t0\t0.00\t0.00\t0.00\t50.00\t50.00\t0.00\t0.1000\t100.00\t100.00\t100.00\n"
				+ "s1\t3\t13\t2\t66.67\t15.38\t23.08\t15.38\t23.08\t23.08\t0.3455\t69.23\t38.46\t38.46\n", out[1]);
	}

	@Test
	public void qualityOffset64IsUsedWhileCounting() throws Exception {
		// with offset 64, 'h' is Q40, 'T' is Q20 and 'B' is Q2: the mean is 16
		File fq = write("p64.fq", "@r1\nACGT\n+\nhTBB\n", false);
		File list = write("list.tsv", "s64\t" + fq + "\n", false);
		String[] out = run("-Q", "64", "-i", list.getPath());
		// Only 'h' and 'T' reach Q20, so 2 of 4 bases give 50.00.
		assertEquals(HEADER + "\n"
				+ "s64\t1\t4\t0\t0.00\t25.00\t25.00\t25.00\t25.00\t0.00\t2.5119\t50.00\t25.00\t50.00\n", out[1]);
	}

	@Test
	public void helpAndUnknownParameterPrintUsageAndExitZero() throws Exception {
		String[] help = run("-h");
		assertEquals("0", help[0]);
		assertTrue(help[1].contains("Usage:         java -jar FastqStat.jar [options]"));
		// an unknown parameter is warned about; with no -i left the usage follows
		String[] unknown = run("-x");
		assertEquals("0", unknown[0]);
		assertTrue(unknown[1].contains("Usage:"));
		assertEquals("WARNING, unknown parameter -x\n", unknown[2]);
	}

	private File write(String name, String text, boolean gzip) throws Exception {
		File f = new File(tmp.getRoot(), name);
		OutputStream os = new FileOutputStream(f);
		if (gzip) {
			os = new GZIPOutputStream(os);
		}
		os.write(text.getBytes("UTF-8"));
		os.close();
		return f;
	}

	/** Returns the exit code, stdout and stderr of FastqStats run with these arguments. */
	private String[] run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "FastqStats"));
		cmd.addAll(Arrays.asList(args));
		File err = tmp.newFile();
		Process p = new ProcessBuilder(cmd).redirectError(err).start();
		// Stdout is drained before waitFor so that a full pipe cannot stall the child. Stderr goes
		// to a file for the same reason.
		String out = read(p.getInputStream());
		int code = p.waitFor();
		return new String[] {String.valueOf(code), out, read(new FileInputStream(err))};
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
