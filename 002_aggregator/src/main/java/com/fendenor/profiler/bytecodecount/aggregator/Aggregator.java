/*
 * Reads settings from the bytecodecount-aggregator.properties resource, parses every log file in
 * the configured directory, and writes two CSV reports from the totals. Each log line is split
 * into transaction id, class, method and instruction text, and accumulated into nested maps:
 * transaction to class to method, where each AMethod processes its instruction strings. The static
 * programsList must be filled before aggregation, because processRecord drops every record whose
 * id fails checkValidTransaction against it. Reports are built only after all files are read, and
 * both walk the same insertion-ordered transactions map.
 */
package com.fendenor.profiler.bytecodecount.aggregator;

import com.fendenor.profiler.bytecodecount.aggregator.beans.AClass;
import com.fendenor.profiler.bytecodecount.aggregator.beans.AMethod;
import com.fendenor.profiler.bytecodecount.aggregator.beans.Transaction;
import com.fendenor.profiler.bytecodecount.aggregator.beans.TransactionSummary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class Aggregates and builds reports based on the log files found in the configured log directory.
 * 
 */
public class Aggregator {

	/**
	 * Insertion-ordered, so transactions keep the order in which their first valid record was
	 * read, and that order decides the Request No in both reports.
	 */
	protected static Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
	/**
	 * Per-key call counter, read and updated only by getInvocationOrderNo.
	 */
	private static Map<String, Integer> invocationOrderMap = new HashMap<String, Integer>();
	/**
	 * Empty until main loads it, and checkValidTransaction returns false for every id while it is
	 * empty.
	 */
	private static List<String> programsList = new ArrayList<String>();

	/**
	 * A main() method to aggregate the log details and write the summary and detailed reports.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// If the resource is missing the stream is null and Properties.load throws a
		// NullPointerException, which the catch below prints.
		try (InputStream propertiesInputStream = Aggregator.class.getClassLoader()
				.getResourceAsStream("bytecodecount-aggregator.properties")) {
			Properties properties = new Properties();
			properties.load(propertiesInputStream);

			String logDirectory = properties.getProperty("logDirectory");
			// Must come before performAggregation, since record filtering reads programsList.
			programsList = getProgramsList(properties.getProperty("programs"));
			
			performAggregation(logDirectory);			
			

			String reportDirectory = properties.getProperty("reportDirectory");
			buildSummaryReport(reportDirectory);
			buildDetailedReport(reportDirectory);
		} catch(Exception exception) {
			// Any failure ends the remaining steps, so a bad file name or line can leave reports
			// unwritten; main still returns normally.
			exception.printStackTrace();
		}
	}

	private static void performAggregation(String logDirectory) throws Exception {
		List<File> filesToProcess = gatherFilesToProcess(logDirectory);		
		for (File fileToProcess : filesToProcess) {			
			aggregateData(fileToProcess);
		}
	}

	private static List<File> gatherFilesToProcess(String logDirectory) throws Exception {
		// listFiles returns null when the path is not a readable directory, which makes the sort
		// throw.
		File[] files = new File(logDirectory).listFiles();
		// sort files by the number between the second character and the first '.' of the filename
		Arrays.sort(files, Comparator
				.comparingLong(f -> {
					String filename = f.getName();
					// The key is the text from index 2 up to the first '.', read as a long:
					// "ab12.log" gives 12, so "ab9.log" sorts before "ab12.log" although plain
					// string order would reverse them. A name without a '.' or with non-digits
					// there throws.
					return Long.valueOf(filename.substring(2, filename.indexOf("."))); 
				}));
		return Arrays.asList(files);
	}

	protected static void aggregateData(File file) throws Exception {
		try(BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Fields 0 to 2 are id, class and method; every later field is rejoined with
				// commas, so "T1,a/B,run,ALOAD,1" yields instruction "ALOAD,1". A line needs at
				// least four fields: with exactly three the instruction is empty and the trim
				// below throws.
				String[] parts = line.split(",");
				String transactionId = parts[0];
				// Ids spelled "null" in any case are skipped before validation.
				if(transactionId.equalsIgnoreCase("null"))	continue;
				String className = parts[1];
				String methodName = parts[2];
				StringBuilder instructionParts = new StringBuilder();
				for (int i = 3; i < parts.length; i++) {
					instructionParts.append(parts[i] + ",");
				}
				String instruction = instructionParts.toString();
				// Drops the comma the loop appended after the last field.
				instruction = instruction.substring(0, instruction.length() - 1);
				processRecord(transactionId, className, methodName, instruction);
			}
		}
	}

	private static void processRecord(String transactionId, String className, String methodName,
			String instruction) {

		// Rejected records create no map entries, so their transactions never appear in either
		// report.
		if(!checkValidTransaction(transactionId))	return;

		Transaction transaction = transactions.get(transactionId);
		if (transaction == null) {
			transaction = new Transaction(transactionId);
			transactions.put(transactionId, transaction);
		}

		// Transaction, class and method are each created on first sight; every branch passes the
		// instruction to exactly one AMethod once.
		AClass aClass = transaction.getAClass(className);
		if (aClass == null) {
			aClass = new AClass(className);
			AMethod aMethod = new AMethod(methodName);
			aMethod.processInstruction(instruction);
			aClass.addAMethod(methodName, aMethod);
			transaction.addAClass(className, aClass);
		} else {
			AMethod aMethod = aClass.getAMethod(methodName);
			if (aMethod == null) {
				aMethod = new AMethod(methodName);
				aMethod.processInstruction(instruction);
				aClass.addAMethod(methodName, aMethod);
			} else {
				aMethod.processInstruction(instruction);
			}
		}
	}

	private static boolean checkValidTransaction(String transactionId) {
		// Underscores become dots, and each program entry loses its last dot and what follows:
		// with entry "a.b.c", id "a_b_42" becomes "a.b.42" and matches prefix "a.b". An entry with
		// no '.' makes substring throw.
		transactionId = transactionId.replaceAll("_", ".");
		for (String prg : programsList) {
			prg = prg.substring(0, prg.lastIndexOf("."));
			if (transactionId.startsWith(prg)) return true;
		}
		return false;
	}

	private static void buildDetailedReport(String reportDirectory) throws Exception {
		try (FileWriter fw = new FileWriter(reportDirectory + File.separator + "report-detailed.csv", false);
				BufferedWriter writer = new BufferedWriter(fw)) {

			writer.write("Transaction Id, Class Name, Method Name, Request No, Total Lines of Code, Total Bytecode Instructions");

			writer.newLine();
			
			// Counts transactions from 1 in map order, matching the numbers in the summary report.
			int reqCount = 0;
			for (String transactionId : transactions.keySet()) {
				Transaction transaction = transactions.get(transactionId);
				reqCount++;
				Map<String, AClass> classes = transaction.getClasses();
				for (String className : classes.keySet()) {
					AClass aClass = classes.get(className);
					Map<String, AMethod> methods = aClass.getMethods();
					for (String methodName : methods.keySet()) {
						AMethod method = methods.get(methodName);

						writer.write(transaction.getId() + "," + aClass.getName() + "," + method.getName() + ","+ reqCount + "," + method.getLinesOfCodes() + "," + method.getBytecodes());

						writer.newLine();
					}
				}
			}
		} 
	}

	private static void buildSummaryReport(String reportDirectory) throws Exception {
		try (FileWriter fw = new FileWriter(reportDirectory + File.separator + "report-summary.csv", false);
				BufferedWriter writer = new BufferedWriter(fw)) {

			writer.write("Transaction Id, Class Package, Request No, Total Lines of Code, Total Bytecode Instructions");
			writer.newLine();
			
			int reqCount = 0;
			for (String transactionId : transactions.keySet()) {
				Transaction transaction = transactions.get(transactionId);
				reqCount++;
				// Rebuilt per transaction. Keys come from getPackagePrefix, which only swaps '/'
				// for '.', so "com/x/Foo" keys as "com.x.Foo" and totals are per class within the
				// transaction.
				Map<String, TransactionSummary> transactionSummaryData = new HashMap<String, TransactionSummary>();
				Map<String, AClass> classes = transaction.getClasses();
				for (String className : classes.keySet()) {
					AClass aClass = classes.get(className);
					Map<String, AMethod> methods = aClass.getMethods();
					for (String methodName : methods.keySet()) {
						AMethod method = methods.get(methodName);
						String packagePrefix = getPackagePrefix(className);
						TransactionSummary transactionSummary = transactionSummaryData.get(packagePrefix);
						if (transactionSummary == null) {
							transactionSummary = new TransactionSummary(packagePrefix);
							transactionSummaryData.put(packagePrefix, transactionSummary);
						}
						transactionSummary.addLOC(method.getLinesOfCodes());
						transactionSummary.addBCI(method.getBytecodes());
					}
				}

				// HashMap iteration, so row order within one transaction is not defined.
				for (String packagePrefix : transactionSummaryData.keySet()) {
					TransactionSummary transactionSummary = transactionSummaryData.get(packagePrefix);

					writer.write(transaction.getId() + "," + transactionSummary.getPackagePrefix() + "," + reqCount + "," + transactionSummary.getLinesOfCodes() + "," + transactionSummary.getBytecodes());

					writer.newLine();
				}
			}
		} 
	}

	
	private static String getPackagePrefix(String fullyQualifiedName) {
		// replaceAll takes a regex, but "/" has no special meaning, so every slash is replaced
		// literally.
		return fullyQualifiedName.replaceAll("/", ".");
	}

	private static List<String> getProgramsList(String prg) {
		// No trimming: in "a.b, c.d" the second entry keeps its leading space.
		return Arrays.asList(prg.split(","));
	}

	/**
	 * Returns 1 on the first call for a key and one more on each later call, so three calls with
	 * "/x" give 1, 2, 3.
	 */
	private static Integer getInvocationOrderNo(String uri) {

		Integer invocationOrder = invocationOrderMap.get(uri);
		if(invocationOrder == null)
			invocationOrder = 1;
		else
			invocationOrder++;
		invocationOrderMap.put(uri, invocationOrder);
		return invocationOrder;

	}


}
