/*
 * Tests the loader end to end against a live database. Each test first empties the three data
 * tables, then calls main in-process or, where the code ends the JVM, in a child JVM, and checks
 * the tables through a helper that joins each row's columns with tabs. The help test captures
 * System.out, and the load test runs the sample twice. The bad-line test reads the log from the
 * working directory. The exit test deletes the GOTERM type row and restores it in a finally block.
 */
package org.elderio.golocusloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program through GoLocusLoader.main against the MariaDB that setup-db.sh prepares.
 */
class GoLocusLoaderTest
{
   private static final String DB_URL = "jdbc:mysql://localhost/human_ncbi_b36";
   private static final String SAMPLE = "example/go_loci.txt";

   @BeforeEach
   void emptyDataTables() throws Exception
   {
      // Set before each test so in-process main calls reach the test database; the child JVM gets
      // its URL through -D instead.
      System.setProperty("db_url", DB_URL);
      // Link rows in go_locus_property are deleted before the locus and property rows that the
      // join pairs them with.
      update("DELETE FROM go_locus_property", "DELETE FROM locus_property", "DELETE FROM go_locus");
   }

   @Test
   void helpFlagsPrintUsageAndNoArgumentPrintsErrorFirst() throws Exception
   {
      for (String flag : new String[] {"-h", "-help", "--h", "--help"})
         assertEquals("Usage:\n   1st argument = input file name (mandatory)\n", printedBy(flag));
      // With no argument, the same usage text follows an ERROR: line.
      assertEquals("ERROR:\nUsage:\n   1st argument = input file name (mandatory)\n", printedBy());
   }

   @Test
   void loadsSampleOnceAndSecondRunAddsNothing() throws Exception
   {
      String links = "SELECT l.chrom, l.strand, l.txStart, l.txEnd, p.label, p.description, p.additional"
         + " FROM go_locus_property lp JOIN go_locus l ON l.id = lp.go_locus_id"
         + " JOIN locus_property p ON p.id = lp.locus_property_id ORDER BY l.txStart, p.label";
      // The last count is the number of loci named GoLocus_ plus their own id, so a value of 3
      // means every locus got that name.
      String counts = "SELECT (SELECT COUNT(*) FROM go_locus), (SELECT COUNT(*) FROM locus_property),"
         + " (SELECT COUNT(*) FROM go_locus_property), (SELECT COUNT(*) FROM go_locus WHERE name = CONCAT('GoLocus_', id))";
      // Rows are ordered by txStart, then label. The chrm row ends in a tab because its additional
      // value is an empty string.
      List<String> expectedLinks = List.of(
         "chrm\t+\t300\t900\tGO:0003674\tmolecular_function\t",
         "chr1\t+\t1000\t2000\tGO:0005575\tcellular_component\tcomponent",
         "chr1\t+\t1000\t2000\tGO:0008150\tbiological_process\tprocess",
         "chrX\t-\t5000\t7000\tGO:0008150\tbiological_process\tprocess");

      // The second run expects exactly the same rows and counts, so reloading the same file adds
      // no loci, properties or links.
      for (int run = 0; run < 2; run++)
      {
         GoLocusLoader.main(new String[] {SAMPLE});
         assertEquals(expectedLinks, rows(links));
         // There are three loci, three properties and four links: the chr1 1000-2000 locus has two
         // GO terms, and biological_process is shared by two loci.
         assertEquals(List.of("3\t3\t4\t3"), rows(counts));
      }
   }

   @Test
   void nonNumericCoordinateStopsReadingAndLogsTheLine(@TempDir Path dir) throws Exception
   {
      // The fourth column holds abc where a number is expected.
      String badLine = "2\t3\t1\tabc\t400\tGO:0000002\tsecond";
      Path file = Files.writeString(dir.resolve("bad.txt"),
         "1\t2\t1\t100\t200\tGO:0000001\tfirst\n" + badLine + "\n3\t4\t1\t500\t600\tGO:0000003\tthird\n");

      GoLocusLoader.main(new String[] {file.toString()});

      // The query is a cross join, so a single row means one locus and one property. Only the
      // first line is stored: reading stops at the bad line, and the third line is never loaded.
      assertEquals(List.of("chr2\tGO:0000001"), rows("SELECT l.chrom, p.label FROM go_locus l, locus_property p"));
      String log = Files.readString(Path.of(System.getProperty("user.dir"), "GoLoadLog.txt"));
      assertTrue(log.contains("LineIn:" + badLine + "\nException: java.lang.NumberFormatException"), log);
   }

   @Test
   void unreachableDatabaseOrMissingGoTermTypeExitsWith255(@TempDir Path dir) throws Exception
   {
      // No server listens on port 1, so getting a connection fails.
      String output = runInOwnProcess("jdbc:mysql://localhost:1/human_ncbi_b36", dir);
      assertTrue(output.contains("Central DB Exception getting JDBC connection"), output);

      update("DELETE FROM locus_property_type WHERE name = 'GOTERM'");
      try
      {
         output = runInOwnProcess(DB_URL, dir);
         assertTrue(output.contains("db locus_property_type contained a '0' index for for: GOTERM"), output);
      }
      finally
      {
         update("INSERT INTO locus_property_type (name) VALUES ('GOTERM')");
      }
      // Neither failed run stored a locus.
      assertEquals(List.of(), rows("SELECT id FROM go_locus"));
   }

   private static String printedBy(String... argv)
   {
      PrintStream console = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try
      {
         GoLocusLoader.main(argv);
      }
      finally
      {
         System.setOut(console);
      }
      // Line separators are turned into \n so the expected strings hold on any platform.
      return printed.toString().replace(System.lineSeparator(), "\n");
   }

   /** The error paths call System.exit(-1), so they run in a JVM of their own, which must end with status 255. */
   private static String runInOwnProcess(String dbUrl, Path dir) throws Exception
   {
      // Uses the same java binary and classpath as the test. The sample path is made absolute
      // because the child runs in the temp directory, which also keeps its log file there.
      Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Ddb_url=" + dbUrl, "-cp", System.getProperty("java.class.path"),
            GoLocusLoader.class.getName(), Path.of(SAMPLE).toAbsolutePath().toString())
         .directory(dir.toFile()).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      assertEquals(255, process.waitFor(), output);
      return output;
   }

   private static Connection connect() throws Exception
   {
      return DriverManager.getConnection(DB_URL, "GOTERM", "DB_PASSWORD");
   }

   private static void update(String... sqls) throws Exception
   {
      try (Connection conn = connect(); Statement st = conn.createStatement())
      {
         for (String sql : sqls)
            st.executeUpdate(sql);
      }
   }

   private static List<String> rows(String sql) throws Exception
   {
      List<String> rows = new ArrayList<>();
      try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
      {
         // Each row becomes its columns as strings, joined by tabs in select order.
         int columns = rs.getMetaData().getColumnCount();
         while (rs.next())
         {
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= columns; i++)
               row.append('\t').append(rs.getString(i));
            rows.add(row.toString());
         }
      }
      return rows;
   }
}
