/*
 * Command-line tool that reads a tab-separated sample list, counts every FASTQ file on a thread
 * pool through FastqReader, merges the results per sample and prints one tab-separated row of
 * counts and percentages per sample. A semaphore sized by -t limits how many files are read at
 * once. Tasks append their numbers to a shared static map through the synchronized AddSampInfo,
 * and main waits for all tasks to end before summing and reporting. Rows follow the order of the
 * list file.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class FastqStats {
	/**
	 * Sample ID to feature name to one value per FASTQ file of that sample; the lists are summed
	 * when the report is printed.
	 */
	private static Map<String,Map<String,List<Long>>> sampInfo = new HashMap<String,Map<String,List<Long>>>();
	/**
	 * Sample IDs in list-file order, driving output order; an ID repeated on several lines is
	 * added each time.
	 */
	private static List<String> sampList;
	
	public static void main(String[] args) {
		String fqList = "";
		int qualityScore = 33;
		int threadNum =10;
		// Each flag consumes the following argument, e.g. "-t 4" sets threadNum to 4 and the loop
		// steps past "4".
		for (int i=0; i <args.length; i++) {
			String par = args[i];
			if (par.equals("-Q")) {
				i++;
				qualityScore = Integer.parseInt(args[i]);
			}
			else if (par.equals("-i")) {
				i++;
				fqList = args[i];
			}
			else if (par.equals("-t")) {
				i++;
				threadNum = Integer.parseInt(args[i]);
			}
			else if (par.equalsIgnoreCase("-h")||par.equalsIgnoreCase("-help")) {
				usage();
				System.exit(0);
			}
			else {
				System.err.println("WARNING, unknown parameter " + par);
			}
		}
		// Without -i there is no input, so usage is printed and the exit status is 0.
		if (fqList.isEmpty()) {
			usage();
			System.exit(0);
		}
		// The cached pool makes threads as needed; the semaphore bounds how many do work at once.
		ExecutorService exec = Executors.newCachedThreadPool();
		final Semaphore semp = new Semaphore(threadNum);
		List<String> fqL = readFqList(fqList);
		sampList = new ArrayList<String>();
		for (String line : fqL) {
			String[] part = line.split("\\t");
			// A blank line, or a sample ID with no FASTQ path, has nothing to count and is skipped.
			if (part.length < 2) {
				continue;
			}
			final String sampleName = part[0];
			sampList.add(sampleName);
			// part[0] is the sample ID and each later column is a FASTQ path that gets its own
			// task.
			for (int i=1; i<part.length; i++) {
				final String fq = part[i];
				// Copied into a final local so the anonymous Runnable can capture it.
				final int qs=qualityScore;
				Runnable run = new Runnable() {
					@Override
					public void run() {
						try {
							// Blocks until one of threadNum permits is free; the whole file is
							// read inside the FastqReader constructor that follows.
							semp.acquire();
							FastqReader fr = new FastqReader(fq, qs);
							long totalReads = fr.getTotalReadNum();
							long totalNbaseReads = fr.getTotalNbaseReadNum();
							long totalBases = fr.getTotalBaseNum();
							long totalN = fr.getTotalCertainBaseNum('N');
							long totalA = fr.getTotalCertainBaseNum('A');
							long totalT = fr.getTotalCertainBaseNum('T');
							long totalC = fr.getTotalCertainBaseNum('C');
							long totalG = fr.getTotalCertainBaseNum('G');
							long q20BaseNum = fr.getQ20BaseNum();
							long q30BaseNum = fr.getQ30BaseNum();
							long qualitySum = fr.getQualitySum();
							// Each call appends to the sample's list for that feature; files of
							// one sample can finish in any order because only the sums are used.
							AddSampInfo(sampleName, "totalReads", totalReads);
							AddSampInfo(sampleName, "totalNbaseReads", totalNbaseReads);
							AddSampInfo(sampleName, "totalBases", totalBases);
							AddSampInfo(sampleName, "totalN", totalN);
							AddSampInfo(sampleName, "totalA", totalA);
							AddSampInfo(sampleName, "totalT", totalT);
							AddSampInfo(sampleName, "totalC", totalC);
							AddSampInfo(sampleName, "totalG", totalG);
							AddSampInfo(sampleName, "q20BaseNum", q20BaseNum);
							AddSampInfo(sampleName, "q30BaseNum", q30BaseNum);
							AddSampInfo(sampleName, "qualitySum", qualitySum);
							// Returns the permit so a waiting task can start.
							semp.release();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				exec.execute(run);
			}
		}
		// shutdown accepts no new tasks but lets queued ones run; polling once a second until
		// termination ensures sampInfo is complete before it is read.
		exec.shutdown();
		while (!exec.isTerminated()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.println("#Sample_ID\tTotal_Reads\tTotal_Bases\tTotal_Reads_with_Ns\tN_Reads%\tA%\tT%\tC%\tG%\tN%\tError%\tQ20%\tQ30%\tGC%");
		for (String sampleName : sampList) {
			long totalReads = sumList(sampInfo.get(sampleName).get("totalReads"));
			long totalNbaseReads = sumList(sampInfo.get(sampleName).get("totalNbaseReads"));
			long totalBases = sumList(sampInfo.get(sampleName).get("totalBases"));
			long totalA = sumList(sampInfo.get(sampleName).get("totalA"));
			long totalT = sumList(sampInfo.get(sampleName).get("totalT"));
			long totalC = sumList(sampInfo.get(sampleName).get("totalC"));
			long totalG = sumList(sampInfo.get(sampleName).get("totalG"));
			long totalN = sumList(sampInfo.get(sampleName).get("totalN"));
			long q20BaseNum = sumList(sampInfo.get(sampleName).get("q20BaseNum"));
			long q30BaseNum = sumList(sampInfo.get(sampleName).get("q30BaseNum"));
			long qualitySum = sumList(sampInfo.get(sampleName).get("qualitySum"));
			// Each rate is a percentage of totals summed over all files of the sample.
			double N_Reads_Rate = (double)totalNbaseReads/totalReads*100;
			double A_Rate = (double)totalA/totalBases*100;
			double T_Rate = (double)totalT/totalBases*100;
			double C_Rate = (double)totalC/totalBases*100;
			double G_Rate = (double)totalG/totalBases*100;
			double N_Rate = (double)totalN/totalBases*100;
			double GC_Rate = ((double)(totalG+totalC)/totalBases)*100;
			// qualitySum/totalBases is the mean quality score Q, turned into an error percentage
			// as 10^(-Q/10)*100; a mean of 30 gives 0.1000.
			double Error_Rate = Math.pow(10,((double)qualitySum/totalBases*-0.1))*100;
			double q20_Rate = (double) q20BaseNum/totalBases*100;
			double q30_Rate = (double) q30BaseNum/totalBases*100;
			System.out.println(sampleName+"\t"+totalReads+"\t"+totalBases+"\t"+totalNbaseReads+"\t"+String.format("%.2f", N_Reads_Rate)
					+"\t"+String.format("%.2f", A_Rate)+"\t"+String.format("%.2f", T_Rate)+"\t"+String.format("%.2f", C_Rate)
					+"\t"+String.format("%.2f", G_Rate)+"\t"+String.format("%.2f", N_Rate)+"\t"+String.format("%.4f", Error_Rate)
					+"\t"+String.format("%.2f", q20_Rate)+"\t"+String.format("%.2f", q30_Rate)+"\t"+String.format("%.2f", GC_Rate));
		}
	}
	
	/**
	 * Adds the per-file values of one feature into a sample total.
	 */
	private static long sumList(List<Long> list) {
		long sum = 0;
		for (long value : list) {
			sum+=value;
		}
		return sum; 
	}

	
	/**
	 * Synchronized on the class so concurrent tasks never update the HashMaps at once; the inner
	 * map and list are created on a feature's first value.
	 */
	protected static synchronized void AddSampInfo(String sampleName, String feature, long num) {
		if (sampInfo.containsKey(sampleName)) {
			Map<String, List<Long>> map = sampInfo.get(sampleName);
			if (map.containsKey(feature)) {
				List<Long> list = sampInfo.get(sampleName).get(feature);
				list.add(num);
			}
			else {
				List<Long> list = new ArrayList<Long>();
				list.add(num);
				map.put(feature, list);
			}
		}
		else {
			List<Long> list = new ArrayList<Long>();
			list.add(num);
			Map<String, List<Long>> map = new HashMap<String, List<Long>>();
			map.put(feature, list);
			sampInfo.put(sampleName, map);
		}
	}
	
	private static void usage() {
		System.out.println("\nDescription:   Statistics of fastq or gzipped fastq files,including");
		System.out.println("                 total_reads,total_bases,Reads_with_Ns,N_Reads_Rate,");
		System.out.println("                 A_Rate,T_Rate,C_Rate,G_Rate,N_Rate,");
		System.out.println("                 Error_Rate,Q20_rate,Q30_rate,GC_Rate");
		System.out.println("\nUsage:         java -jar FastqStat.jar [options]");
		System.out.println("\nOptions:");
		System.out.println("-i               a tab-delimited fastq list with the line format like");
		System.out.println("                 'sampID<TAB>fq1<TAB>fq2<TAB>...fqn'");
		System.out.println("-Q               quality score system, default: 33");
		System.out.println("-t               thread number: default: 10");
		System.out.println("\n\nVersion:     1.0");
		System.out.println("Author:          Jane Doe");
		System.out.println("Contact:         maintainer@lab.example");
		System.out.println("Since:           2013/10/10");
		System.out.println("Last update:     2014/3/13");
	}
	
	/**
	 * Returns the list file's lines, skipping those starting with '#'; on an error the stack trace
	 * is printed and the lines read so far are returned.
	 */
	private static List<String> readFqList(String fqList) {
		List<String> list = new ArrayList<String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fqList));
			String line = "";
			while ((line = br.readLine()) != null) { 
				if (line.startsWith("#")) {
					continue;
				}
				else {
					list.add(line);
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
