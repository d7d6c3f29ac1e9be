/*
 * Reads one FASTQ file, plain or gzipped, once inside the constructor and stores read, base,
 * per-letter and quality totals that the getters return afterwards. Each record is taken as four
 * lines. Every quality character is turned into a score by subtracting the offset, then added to a
 * running sum and checked against 20 and 30. The matching sequence letter is tallied
 * case-insensitively through countBase.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class FastqReader {
	/**
	 * ASCII offset subtracted from each quality character; 33 unless the constructor is given
	 * another value.
	 */
	private int qualityScoreSystem = 33;
	private long  q20BaseNum = 0;
	private long  q30BaseNum = 0;
	private long  qualitySum = 0;
	/**
	 * Reads holding at least one N, counted once per read however many Ns it has.
	 */
	private long totalNbaseReadNum = 0;
	private long totalBaseNum = 0;
	private long totalReadNum;
	/**
	 * Upper-case letter to count; a key exists only after that letter's first occurrence.
	 */
	private Map<Character,Long> baseCount = new HashMap<Character,Long>();
	
	/**
	 * All counting happens here. A name ending in .gz is read through GZIP and anything else as
	 * plain text. On an error the stack trace is printed, the file is closed and the counts stay
	 * at whatever was reached.
	 */
	public FastqReader(String fq, int qualityScoreSystem) {
			this.qualityScoreSystem = qualityScoreSystem;
			BufferedReader br = null;
			try {
				if (fq.endsWith(".gz")) {
					br = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(new FileInputStream(fq))));
				} else {
					br = new BufferedReader(new FileReader(fq));
				}
				String line = "";
				// each record spans four lines: header, sequence, separator, quality
				while ((line = br.readLine())!=null) {
					this.totalReadNum++;
					String seq = br.readLine();
					// The separator line is read only to move on to the quality line.
					line = br.readLine();
					boolean containBaseN = false;
					String qual = br.readLine();
					this.totalBaseNum += seq.length();
					// The loop runs over the quality string's length and indexes the sequence with
					// the same k, so the two lines are taken to be equally long.
					for (int k =0; k<qual.length();k++) {
						char c = qual.charAt(k);
						// With offset 33, 'I' (code 73) gives 40 and counts toward Q20 and Q30;
						// '5' (code 53) gives 20 and counts toward Q20 only.
						int qualityValue = c - qualityScoreSystem;
						this.qualitySum +=qualityValue;
						if (qualityValue >= 20) {
							this.q20BaseNum++;
						}
						if (qualityValue >=30) {
							this.q30BaseNum++;
						}
						char base = seq.charAt(k);
						// A letter other than N, G, C, A or T adds to totalBaseNum but to no
						// letter tally.
						if (String.valueOf(base).equalsIgnoreCase("N")) {
							containBaseN = true;
							countBase('N');
						}
						else if(String.valueOf(base).equalsIgnoreCase("G")) {
							countBase('G');
						}
						else if(String.valueOf(base).equalsIgnoreCase("C")) {
							countBase('C');
						}
						else if(String.valueOf(base).equalsIgnoreCase("A")) {
							countBase('A');
						}
						else if(String.valueOf(base).equalsIgnoreCase("T")) {
							countBase('T');
						}
					}
					if (containBaseN) {
						this.totalNbaseReadNum++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	private void countBase(char c) {
		if (this.baseCount.containsKey(c)) {
			long count = this.baseCount.get(c);
			this.baseCount.put(c, count+1);
		}
		else {
			this.baseCount.put(c, 1l);
		}
	}
	
	public void  setQualityScoreSystem(int i) {
		this.qualityScoreSystem = i;
	}
	
	public long getTotalReadNum() {
		return this.totalReadNum;
	}
	
	public long getTotalBaseNum() {
		return this.totalBaseNum;
	}
	
	/**
	 * Returns 0 for a letter never seen; only upper-case keys are stored.
	 */
	public long getTotalCertainBaseNum(char c) {
		long num = 0l;
		if (this.baseCount.containsKey(c)) {
			num = this.baseCount.get(c);
		}
		return num;
	}
	
	public long getTotalNbaseReadNum() {
		return this.totalNbaseReadNum;
	}
	
	public long getQualitySum() {
		return this.qualitySum;
	}
	
	public long getQ20BaseNum() {
		return this.q20BaseNum;
	}
	
	public long getQ30BaseNum() {
		return this.q30BaseNum;
	}
}
