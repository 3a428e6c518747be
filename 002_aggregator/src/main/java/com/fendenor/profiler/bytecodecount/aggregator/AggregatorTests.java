/*
 * Reads the bytecodecount-aggregator.properties resource, parses the files in the configured log
 * directory in numeric name order, and writes a summary and a detailed CSV. Each line gives
 * transaction id, class, method and instruction text; valid records go into nested maps
 * (transaction, class, method), with AMethod handling each instruction. programsList must be set
 * before aggregation because checkValidTransaction rejects everything while it is empty. The
 * summary here writes one row per method with that method's own values, and the detailed report
 * has no request number column.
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
public class AggregatorTests {

	/**
	 * Insertion-ordered by first valid record; the summary's Request No follows this order.
	 */
	protected static Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();
	/**
	 * Counter map used only by getInvocationOrderNo.
	 */
	private static Map<String, Integer> invocationOrderMap = new HashMap<String, Integer>();
	/**
	 * Filled from the "programs" property in main; an empty list rejects every record.
	 */
	private static List<String> programsList = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		// A missing resource leaves the stream null, so Properties.load throws and the catch
		// prints it.
		try (InputStream propertiesInputStream = AggregatorTests.class.getClassLoader()
				.getResourceAsStream("bytecodecount-aggregator.properties")) {
			Properties properties = new Properties();
			properties.load(propertiesInputStream);

			String logDirectory = properties.getProperty("logDirectory");
			// Loaded before aggregation because processRecord filters on it.
			programsList = getProgramsList(properties.getProperty("programs"));
			
			performAggregation(logDirectory);			

			String reportDirectory = properties.getProperty("reportDirectory");
			buildSummaryReport(reportDirectory);
			buildDetailedReport(reportDirectory);
		} catch(Exception exception) {
			// A failure at any step skips the remaining steps, including report writing.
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
		// listFiles gives null for a path that is not a readable directory, so the sort then
		// throws.
		File[] files = new File(logDirectory).listFiles();
		// sort files by the number between the second character and the first '.' of the filename
		Arrays.sort(files, Comparator
				.comparingLong(f -> {
					String filename = f.getName();
					// Sorts by the long read from index 2 to the first '.': "ab3.log" (3) comes
					// before "ab20.log" (20). Names lacking a '.' or digits at that spot throw.
					return Long.valueOf(filename.substring(2, filename.indexOf("."))); 
				}));
		return Arrays.asList(files);
	}

	protected static void aggregateData(File file) throws Exception {
		try(BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Fields past the third are rejoined with commas to form the instruction, so
				// "T,c/D,m,ILOAD,2" gives "ILOAD,2". Exactly three fields leave an empty
				// instruction, and the trim below throws.
				String[] parts = line.split(",");
				String transactionId = parts[0];
				// Lines whose id is "null", ignoring case, are skipped.
				if(transactionId.equalsIgnoreCase("null"))	continue;
				String className = parts[1];
				String methodName = parts[2];
				StringBuilder instructionParts = new StringBuilder();
				for (int i = 3; i < parts.length; i++) {
					instructionParts.append(parts[i] + ",");
				}
				String instruction = instructionParts.toString();
				// Removes the trailing comma added after the final field.
				instruction = instruction.substring(0, instruction.length() - 1);
				processRecord(transactionId, className, methodName, instruction);
			}
		}
	}

	private static void processRecord(String transactionId, String className, String methodName,
			String instruction) {

		// Records failing the program-prefix test leave no trace in the maps.
		if(!checkValidTransaction(transactionId))	return;

		Transaction transaction = transactions.get(transactionId);
		if (transaction == null) {
			transaction = new Transaction(transactionId);
			transactions.put(transactionId, transaction);
		}

		// Missing transaction, class or method entries are created on demand, and the instruction
		// reaches exactly one AMethod.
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
		// After '_' becomes '.', the id must start with a program entry minus its last '.'-suffix:
		// entry "x.y.z" gives "x.y", which id "x_y_7" matches. Entries without '.' make substring
		// throw.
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

			// Five columns: unlike the summary, rows carry no request number.
			writer.write("Transaction Id, Class, Method, Total Lines of Code, Total Bytecode Instructions");
			writer.newLine();
			for (String transactionId : transactions.keySet()) {
				Transaction transaction = transactions.get(transactionId);
				Map<String, AClass> classes = transaction.getClasses();
				for (String className : classes.keySet()) {
					AClass aClass = classes.get(className);
					Map<String, AMethod> methods = aClass.getMethods();
					for (String methodName : methods.keySet()) {
						AMethod method = methods.get(methodName);

						writer.write(transaction.getId() + "," + aClass.getName() + "," + method.getName() + ","
								+ method.getLinesOfCodes() + "," + method.getBytecodes());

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
			// Numbers transactions from 1 in map order.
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
						// Only '/' is swapped for '.', so the value is the dotted class name, not
						// a package.
						String packagePrefix = getPackagePrefix(className);
						// A new summary per method, filled with setters, so each row carries one
						// method's values rather than a total; the method name is stored but not
						// written.
						TransactionSummary transactionSummary = new TransactionSummary(packagePrefix);
						transactionSummary.setMethodName(method.getName());
						
						transactionSummary.setLOC(method.getLinesOfCodes());
						transactionSummary.setBCI(method.getBytecodes());
						
						writer.write(transaction.getId() + "," + transactionSummary.getPackagePrefix() + "," + reqCount + "," + transactionSummary.getLinesOfCodes() + "," + transactionSummary.getBytecodes());

						writer.newLine();
					}
				}				
			}
		} 
	}

	
	private static String getPackagePrefix(String fullyQualifiedName) {
		// The regex "/" matches only literal slashes.
		return fullyQualifiedName.replaceAll("/", ".");
	}

	private static List<String> getProgramsList(String prg) {
		// Entries are not trimmed, so spaces after commas stay part of the prefix.
		return Arrays.asList(prg.split(","));
	}

	/**
	 * First call for a key returns 1, each later call one more: "/a" three times gives 1, 2, 3.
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
