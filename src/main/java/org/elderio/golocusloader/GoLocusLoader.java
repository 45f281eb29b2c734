package org.elderio.golocusloader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This class is responsible for loading the tab-delimited results from a GO
 * query into the elderio DB.
 * 
 * 
# Example mysql query to generate flat file
    SELECT go_locus.id, go_locus.chrom, go_locus.strand, go_locus.txStart, go_locus.txEnd, locus_property.label, locus_property.name, locus_property.additional
    FROM go_locus
    INNER JOIN go_locus_property ON go_locus.id = go_locus_property.go_locus_id
    INNER JOIN locus_property ON locus_property.id = go_locus_property.locus_property_id
    WHERE locus_property.locus_property_type_id = 12
    ORDER BY chrom, txStart;

 * Entries in the DB (for each gene):
 * 
 * The "GO_LOCUS" table will contain:
 * -- chrom, strand of the gene
 * -- txStart and txEnd bound the region for which this gene is active for this mRNA
 * -- name is attached to locus once ID is saved.
 * 
 * The "LOCUS_PROPERTY" table will typically contain:
 * 
 * -- expect one row where
 * ------ description == <description of the GO term>
 * ------ locus_property_type == GOTERM
 * ------ label == "GO:###"
 * ------ additional: OUTSIDE OF FORMAL SCHEMA, but we are reserving this field for specifying category
 * 
 * The "GO_LOCUS_PROPERTY" table will contain:
 * -- row linking GO_LOCUS to LOCUS_PROPERTY
 **/
public class GoLocusLoader
{
   /** jdbc connection to the elderio DB **/
   private Connection dbConn = null;

   /** The JDBC URL of the elderio DB, from the system property db_url where it is set **/
   private String db_url = System.getProperty("db_url", "jdbc:mysql://dbhost.example/human_ncbi_b36");

	/** Username for the db */
	private String db_uname = "GOTERM";

	/** Password for the db */
	private String db_pwd = "DB_PASSWORD";

	/** Tab-delimited input file holding the GO loci */
	private String GoLociFilename = "";

	/** The BufferedReader stream to the filename */
	private BufferedReader in = null;

	/** A single line from the stream */
	private String lineIn = "";

	/** Current directory from which this process is running */
	private String currentDir;

	/** Filename to which we will output all log messages */
	private String logFilename = "GoLoadLog.txt";

	/** The logfile itself */
	private PrintWriter logFile;

	/** Database ID of the locus_property type, GOTERM */
	private int propertyTypeId = 0;

	/** Database name of the locus_property type, GOTERM */
	private String propertyTypeName = "GOTERM";

	/** Mandatory preface for all of the GO loci names **/
	String GoLocusPrefix = "GoLocus_";

	/** Used to guard against other chromosome types such as UNMAPPED markers, which exist in Ensembl dbs **/
	private String allowedChromosomeTypes = "^[1-9]$|^[1][0-9]$|^[2][0-2]$|^[YXMyxm]$";

	// *****************
	//
	//  SQL stuff
	//
	// *****************
	private static final String SELECT_LOCUS_PROPERTY_TYPE_ID = "SELECT id FROM locus_property_type WHERE locus_property_type.name = ?;";
	private static final String SELECT_LOCUS_PROPERTY = "SELECT id FROM locus_property WHERE locus_property.locus_property_type_id = ? and locus_property.label = ?;";
	private static final String INSERT_LOCUS_PROPERTY = "INSERT INTO locus_property (locus_property_type_id, label, description, additional) VALUES (?,?,?,?);";
	private static final String SELECT_GO_LOCUS = "SELECT id FROM go_locus WHERE go_locus.chrom = ? and go_locus.strand = ? and go_locus.txStart = ? and go_locus.txEnd = ?;";
	private static final String INSERT_GO_LOCUS = "INSERT INTO go_locus (chrom, strand, txStart, txEnd) VALUES (?,?,?,?);";
	private static final String UPDATE_GO_LOCUS_NAME = "UPDATE go_locus SET name = ? WHERE id = ?;";
	/**
	 * INSERT IGNORE turns errors such as a duplicate key into warnings, so a link that already
	 * exists does not stop the run.
	 */
	private static final String INSERT_GO_LOCUS_PROPERTY = "INSERT IGNORE INTO go_locus_property (go_locus_id, locus_property_id) VALUES (?,?);";
	/**
	 * In MySQL, LAST_INSERT_ID is kept per connection, so it must run on the same dbConn right
	 * after the INSERT whose id it reads.
	 */
	private static final String SELECT_LAST_INSERT_ID = "SELECT LAST_INSERT_ID();";


   /**
    *  Main entry point and command-line processor for the GO locus
    *  loader program.
    *
    *  @param argv String array of arguments
    */
   public static void main (String argv[])
   {
      // With no arguments, an error and the usage text are printed and nothing is loaded.
      if (argv.length > 0)
      {
         // Any first argument other than one of the four help flags is taken as the input file
         // name.
         if ((!argv[0].equals("-h"))
	         && (!argv[0].equals("-help"))
	         && (!argv[0].equals("--h"))
	         && (!argv[0].equals("--help")))
         {
            new GoLocusLoader (argv);
         }
         else
         {
            printHelp();
         }
      }
      else
      {
         System.out.println("ERROR:");
         printHelp();
      }

   }

   /**
    *  Private constructor begins processing.
    *
    *  @param  argv  list of arguments passed in from the command line
    */
   private GoLocusLoader (String argv[])
   {
	   //  populate this module's "filename" attribute with passed-in arg
       GoLociFilename = argv[0];

       // Logging must start first because logError and logComment write to logFile. The connection
       // must be open before the type id is resolved and records are stored.
       initializeLogging ();

       openDB_Connection();

       resolveLocusPropertyTypeID();

       processGoLocusRecordsFromFile();

       // The connection is closed only on a normal return. The error paths call System.exit
       // instead.
       closeDB_Connection ();

       closeLogFile ();
   }


   private static void printHelp()
   {
      System.out.println("Usage:");
      System.out.println("   1st argument = input file name (mandatory)");
   }


   private void initializeLogging()
   {
      // The log goes into the working directory and overwrites any earlier log, because append is
      // false.
      logFilename = System.getProperty ("user.dir") + System.getProperty("file.separator") + logFilename;
      try
      {
         // Autoflush is on so that messages already written survive the many System.exit calls,
         // which skip closeLogFile.
         logFile = new PrintWriter (new FileWriter (logFilename, false), true);
         logFile.println("Logging initialized at: " + new Date(System.currentTimeMillis()).toString());
      }
      catch (Exception e)
      {
         System.out.println("Exception in initializing logfile: " + e);
      }
   }


   private void closeLogFile()
   {
      try
      {
         logFile.println("Closing logFileLogging at: " + new Date(System.currentTimeMillis()).toString());
         logFile.close();
      }
      catch (Exception e)
      {
         System.out.println("Exception in closing logfile: " + e);
      }
   }


   private boolean openDB_Connection()
   {
	   // prepare the JDBC connection
	   try
	   {
		   Class.forName("com.mysql.jdbc.Driver").newInstance();
	   }
	   catch (Exception e)
	   {
	      logError("Exception loading the JDBC driver com.mysql.jdbc.Driver: " + e);
	      // Without the driver there is no connection, so the process ends as for a failed connection.
	      System.exit(-1);
	   }

      try
      {
         dbConn = DriverManager.getConnection (db_url, db_uname, db_pwd);
      }
      catch (Exception e)
      {
	 logError("Central DB Exception getting JDBC connection: " + e);
	 // A failed connection ends the process, since every later step needs dbConn.
	 System.exit(-1);
      }

      return true;
   }


   /**
    *  Closes the current database connection.
    */
   private void closeDB_Connection( )
   {
      try
      {
         dbConn.close();
      }
      catch (Exception e)
      {
         logError("Exception in closeDB_Connection: " + e);
      }
   }

   private void logComment(String message)
   {
      try
      {
         logFile.println(message + "\n");
      }
      catch (Exception e)
      {
         System.out.println("Exception writing to logfile: " + e);
      }
   }

   private void logError(String message)
   {
      try
      {
         System.out.println(message + "\n");
         logFile.println(message + "\n");
      }
      catch (Exception e)
      {
         System.out.println("Exception writing to logError: " + e);
      }
   }


  /**
   *   Iterate through the records within the data file, store one GO locus record at a time
   */
   private void processGoLocusRecordsFromFile()
   {
	   logComment ("Processing sequence records from '" + GoLociFilename + "'");

	   // Storing GO loci requires the database ID of the GOTERM property type (stored in the
	   // "propertyTypeId" attribute of this class); without it nothing is processed.
	   if (propertyTypeId == 0)
	      return;

	   try
	   {
		   in = new BufferedReader (new FileReader (GoLociFilename));

		   String chromosome;
		   String strandCode;
		   String startIndex;
		   String endIndex;
		   String goTerm;
		   String goDescription;
		   String goCategory;

		   lineIn = in.readLine();

		   while (lineIn != null)
		   {
			   // Blank lines and lines starting with "#" are skipped, so headers or comment lines
			   // may sit anywhere in the file.
			   if ((!lineIn.isEmpty()) && (!lineIn.startsWith("#")))
			   {
		          StringTokenizer tokenizer = new StringTokenizer (lineIn, "\t");

		          // skip the leading id column
		          tokenizer.nextToken();

		          chromosome = tokenizer.nextToken().trim();
		          strandCode = tokenizer.nextToken().trim();
		          startIndex = tokenizer.nextToken().trim();
		          endIndex = tokenizer.nextToken().trim();
		          goTerm = tokenizer.nextToken().trim();
		          goDescription = tokenizer.nextToken().trim();
		          goCategory = "";
		          // The category column is optional. When it is absent, an empty string is stored
		          // in locus_property.additional.
		          if (tokenizer.hasMoreTokens())
		        	  goCategory = tokenizer.nextToken().trim();

			      // Only chromosomes 1-22, X, Y and M pass, in either case. For example "7"
			      // becomes "chr7", while "23", "Un" or an input that already reads "chr7" is
			      // skipped without any log entry.
			      if (chromosome.matches(allowedChromosomeTypes))
			    	  storeLocus("chr" + chromosome, strandCode, startIndex, endIndex, goTerm, goDescription, goCategory);
			   }

		      // get the next line
		      lineIn = in.readLine();
		   }
	   }
	   catch (Exception e)
	   {
		  // Any exception while reading or parsing ends the loop. lineIn holds the line being
		  // processed so that the offending record appears in the log.
		  logError("Exception thrown in processGoLocusRecordsFromFile()!!!\nLineIn:" + lineIn + "\nException: " + e);
	   }
	   finally
	   {
		   // The reader is closed on the error path too. It is null when the file could not be
		   // opened.
		   try
		   {
			   if (in != null)
				   in.close();
		   }
		   catch (Exception e)
		   {
			   logError("Exception closing '" + GoLociFilename + "': " + e);
		   }
	   }
   }

   /**
	* Each line of the file contains a single "locus start and end position" for a GO term.  Each such "location" then
	* needs to be entered into the elderio Go_Locus database.  This method takes care of that storage, as well as
	* verifying that required elements of the elderio Locus_Property database have already been stored.  This method is
	* responsible for :
	* 1) storing or retrieving the ID of a GO term
	* 2) create a "locus" if it does not exist yet
	* 3) link the "locus" with its GOTERM
	**/
   private void storeLocus(String chrom, String strandCode, String txStartText, String txEndText, String goTerm, String goDescription, String goCategory)
   {
		   String strand = "";
		   // Only the code "1" maps to "+". Any other value, including "-1", an empty string or a
		   // typo, becomes "-".
		   if ("1".equals(strandCode))
			   strand = "+";
		   else
			   strand = "-";

		   // A non-numeric coordinate throws NumberFormatException outside this method's try
		   // block. It reaches the catch in processGoLocusRecordsFromFile, so the remaining lines
		   // are not read.
		   int txStart = Integer.parseInt(txStartText);
		   int txEnd = Integer.parseInt(txEndText);

		   // The GO term is resolved before the locus so that its id is available for the link
		   // row. If the term lookup or insert fails, the process exits before any go_locus row is
		   // written for this line.
		   int locusPropertyId = storeGoTerm(goTerm, goDescription, goCategory);	// in case of existing GOTERM id
		   int goLocusId = 0;
		   try
		   {
			   int count = 0;
			   ResultSet resultSet = null;

			   // chrom, strand, txStart, txEnd
		       // ----  SELECT go_locus.id FROM go_locus WHERE go_locus.chrom = ? and go_locus.strand = ? and go_locus.txStart = ? and go_locus.txEnd = ?;
		       //    If a row is returned, its id is reused.
			   PreparedStatement select_go_locus_st = dbConn.prepareStatement (SELECT_GO_LOCUS, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			   select_go_locus_st.setString (1, chrom);
			   select_go_locus_st.setString (2, strand);
			   select_go_locus_st.setInt (3, txStart);
			   select_go_locus_st.setInt (4, txEnd);

			   resultSet = select_go_locus_st.executeQuery();

			   // Each matching row is counted, and the id of the last row read is kept. Only count
			   // == 1 means a unique existing locus.
			   while (resultSet.next())
			   {
			      count++;
	              goLocusId = resultSet.getInt(1);
			   }

			   resultSet.close();
			   select_go_locus_st.close();

			   // If there are exactly zero in go_locus, insert the row, then
			   // ----  INSERT INTO go_locus (chrom, strand, txStart, txEnd) VALUES (?,?,?,?);
			   // ----  SELECT LAST_INSERT_ID(); --to define locusID
			   // ----  UPDATE go_locus SET name = ? WHERE id = ?;    with id equal to the LAST_INSERT_ID, and name == GoLocusPrefix + LAST_INSERT_ID
			   if (count == 0)
			   {
				   // This insert runs only when no row matched all four of chrom, strand, txStart
				   // and txEnd. Loci that differ in any one of them are stored as separate rows.
				   PreparedStatement insert_go_locus_st = dbConn.prepareStatement (INSERT_GO_LOCUS, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				   insert_go_locus_st.setString (1, chrom);
				   insert_go_locus_st.setString (2, strand);
				   insert_go_locus_st.setInt (3, txStart);
				   insert_go_locus_st.setInt (4, txEnd);

				   insert_go_locus_st.executeUpdate();
				   insert_go_locus_st.close();

				   PreparedStatement select_last_insert_st = dbConn.prepareStatement (SELECT_LAST_INSERT_ID, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				   resultSet = select_last_insert_st.executeQuery();

				   if (resultSet.next())
				   {
				      goLocusId = resultSet.getInt(1);
				   }

				   resultSet.close();
				   select_last_insert_st.close();

				   PreparedStatement update_go_locus_name_st = dbConn.prepareStatement (UPDATE_GO_LOCUS_NAME, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				   // The name can only be built after the insert returns the id. For example, id
				   // 42 gives "GoLocus_42".
				   update_go_locus_name_st.setString (1, GoLocusPrefix + goLocusId);
				   update_go_locus_name_st.setInt (2, goLocusId);

				   update_go_locus_name_st.executeUpdate();
				   update_go_locus_name_st.close();
			   }
			   else if (count > 1)
			   {
				   logError("db table locus_property contains redundant entries for: " + goTerm);
				   System.exit(-1);
			   }
 			   // This runs both for a newly inserted locus and for one found by the select, so a
 			   // locus shared by several GO terms gets one link per term.
 			   insertPropertyLink(goLocusId, locusPropertyId);
		   }
		   catch (Exception e)
		   {
			   logError("Exception thrown in storeGoTerm for accession: " + goTerm + "\nException: " + e);
			   System.exit(-1);
		   }
   }


   private int storeGoTerm(String goTerm, String goDescription, String goCategory)
   {
	   int locusPropertyId = 0;

		   try
		   {
			   int count = 0;
			   ResultSet resultSet = null;

		       // SELECT locus_property.id FROM locus_property WHERE locus_property.locus_property_type_id = ? and locus_property.label = ?;
		       // --If this goTerm already exists, this is a no-op.
			   PreparedStatement select_locus_property_st = dbConn.prepareStatement (SELECT_LOCUS_PROPERTY, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			   select_locus_property_st.setInt (1, propertyTypeId);
			   select_locus_property_st.setString (2, goTerm);

			   resultSet = select_locus_property_st.executeQuery();

			   // The label lookup is scoped to propertyTypeId, so the same label under another
			   // property type is not matched.
			   while (resultSet.next())
			   {
			      count++;
	              locusPropertyId = resultSet.getInt(1);
			   }

			   resultSet.close();
			   select_locus_property_st.close();

			   // If there are exactly zero, create the new "locus_property" using
			   // ----  "INSERT INTO locus_property (locus_property_type_id, label, description, additional) VALUES (?,?,?,?);"
			   if (count == 0)
			   {
				   PreparedStatement insert_locus_property_st = dbConn.prepareStatement(INSERT_LOCUS_PROPERTY, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				   insert_locus_property_st.setInt (1, propertyTypeId);
				   insert_locus_property_st.setString (2, goTerm);
				   insert_locus_property_st.setString (3, goDescription);
				   insert_locus_property_st.setString (4, goCategory);

				   insert_locus_property_st.executeUpdate();
				   insert_locus_property_st.close();

				   PreparedStatement select_last_insert_st = dbConn.prepareStatement (SELECT_LAST_INSERT_ID, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				   resultSet = select_last_insert_st.executeQuery();

				   if (resultSet.next())
				   {
				      locusPropertyId = resultSet.getInt(1);
				   }

				   resultSet.close();
				   select_last_insert_st.close();
			   }
			   else if (count > 1)
			   {
				   logError("db table locus_property contains redundant entries for: " + goTerm);
				   System.exit(-1);
			   }
		   }
		   catch (Exception e)
		   {
			   logError("Exception thrown in storeGoTerm for accession: " + goTerm + "\nException: " + e);
			   System.exit(-1);
		   }

	   // This is 0 only if the LAST_INSERT_ID query returned no row. Every other failure path
	   // exits the process.
	   return locusPropertyId;
   }

   private void insertPropertyLink(int goLocusId, int locusPropertyId)
   {
			   try
			   {
				   PreparedStatement insert_go_locus_property_st = dbConn.prepareStatement (INSERT_GO_LOCUS_PROPERTY, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				   insert_go_locus_property_st.setInt (1, goLocusId);
				   insert_go_locus_property_st.setInt (2, locusPropertyId);

				   insert_go_locus_property_st.executeUpdate();
				   insert_go_locus_property_st.close();
			   }
			   catch (Exception e)
			   {
				   logError("Exception thrown in insertPropertyLink for locusId: " + goLocusId +
						               ", propertyId:" + locusPropertyId + "\nException: " + e);
				   System.exit(-1);
			   }
   }

   /**
    * Each time this method is called, it will retrieve the current ID for the GOTERM name.
    **/
   private void resolveLocusPropertyTypeID ()
   {
		   try
		   {
			   int count = 0;
			   ResultSet resultSet = null;

			   // propertyTypeName is "GOTERM", and its id scopes every locus_property lookup and
			   // insert.
			   PreparedStatement selectPropertyTypeId_st = dbConn.prepareStatement (SELECT_LOCUS_PROPERTY_TYPE_ID, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			   selectPropertyTypeId_st.setString (1, propertyTypeName);

			   resultSet = selectPropertyTypeId_st.executeQuery();

			   while (resultSet.next())
			   {
			      count++;
	              propertyTypeId = resultSet.getInt(1);
			   }

			   resultSet.close();
			   selectPropertyTypeId_st.close();

			   // If no rows match, propertyTypeId stays 0, so the next branch also covers a
			   // missing GOTERM type.
			   if (count > 1)
			   {
				   logError("db locus_property_type contains redundant entries for: " + propertyTypeName);
				   System.exit(-1);
			   }
			   else if (propertyTypeId == 0)
			   {
				   logError("db locus_property_type contained a '0' index for for: " + propertyTypeName);
				   System.exit(-1);
			   }
		   }
		   catch (Exception e)
		   {
			   logError("Exception thrown in resolveLocusPropertyTypeID for locus_property_type Name: " + propertyTypeName + "\nException: " + e.getMessage());
			   System.exit(-1);
		   }
   }
}
