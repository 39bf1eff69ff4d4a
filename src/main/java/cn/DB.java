package cn;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Access to the database.
 */
public class DB {
    /**
     * Array of connections for multi threading of the database.
     */
    private static Connection[] multiConnections = new Connection[8];
    /**
     * Index of last newly opened connection in the multi connections array.
     */
    private static int multiConnectionIndex = 0;

    /**
     * Connection to the database. Reused by internal calls.
     */
    private static Connection connection = null;
    /**
     * Resulting set from queries.
     */
    private static ResultSet resultSet = null;
    /**
     * Row count for the ResultSet.
     */
    private static int numberOfRows = 0;


    /**
     * Executes a given SQL statement and returns then result as ResultSet. Can be moved back to front.
     * Saves row count of the ResultSet if it needed.
     * NEVER USE FOR STATEMENTS THAT WRITE TO THE DATABASE!
     * @param sqlStatement Statement to execute and search for results.
     * @return Returns a ResultSet with the fetched data. NULL if the statement fails.
     */
    public static ResultSet getDataWithSize(String sqlStatement) {
        try {
            // Scrollable result set, needed so setResultSetSize can jump to the last row and back.
            Statement st = getDB().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The statement closes when the caller closes the result set.
            st.closeOnCompletion();
            // Stored in the shared static field; a failed query returns null and a size of 0.
            resultSet = st.executeQuery(sqlStatement);
            setResultSetSize();
        } catch (SQLException e) {
            Log.log("Failed statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
            Log.logException(e);
            resultSet = null;
            numberOfRows = 0;
        }
        
        return resultSet;
    }
    
    /**
     * Executes a given SQL statement and returns then result as ResultSet. Only to cycle forward.
     * NEVER USE FOR STATEMENTS THAT WRITE TO THE DATABASE!
     * @param sqlStatement Statement to execute and search for results.
     * @return Returns a ResultSet with the fetched data. NULL if the statement fails.
     */
    public static ResultSet getData(String sqlStatement) {
        try {
            Statement st = getDB().createStatement();
            // The statement closes when the caller closes the result set.
            st.closeOnCompletion();
            resultSet = st.executeQuery(sqlStatement);
        } catch (SQLException e) {
            Log.log("Failed statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
            Log.logException(e);
            resultSet = null;
        }
        
        return resultSet;
    }
    
    /**
     * Runs a SQL statement and returns the first entry of the first row as a String.
     * @param sqlStatement Statement to execute and search for results.
     * @return Returns a string with the result value. NULL for no result.
     */
    public static String getOne(String sqlStatement) {
    	String s = null;
    	
        try (ResultSet rs = getData(sqlStatement)) {
    		if(rs != null && rs.next()) 
            	s = rs.getString(1);
		} 
        catch (SQLException e) {
        	Log.log("Failed getOne statement: " + sqlStatement);
        	Log.log("Error code: " + e.getErrorCode());
        	Log.logException(e);
		}
        
        return s;
    }

    /**
     * Runs a SQL statement and returns the first entry of the first row as an integer.
     * @param sqlStatement Statement to execute and search for results.
     * @return Returns an integer with the result value. -1 for error/no result.
     */
    public static int getCount(String sqlStatement) {
    	int count = -1;
    	
        try (ResultSet rs = getData(sqlStatement)) {
        	if(rs != null && rs.next()) 
            count = rs.getInt(1);
		} 
        catch (SQLException e) {
        	Log.log("Failed getCount statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
        	Log.logException(e);
		}
        
        return count;
    }
    
    /**
     * Runs a SQL statement and returns the first entry of the first row as a date.
     * @param sqlStatement Statement to execute and search for results.
     * @return Returns the date value. NULL for no result.
     */
    public static Date getDate(String sqlStatement) {
    	Date date = null;
    	
        try (ResultSet rs = getData(sqlStatement)) {
        	if(rs != null && rs.next()) 
            date = rs.getDate(1);
		} 
        catch (SQLException e) {
        	Log.log("Failed getDate statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
        	Log.logException(e);
		}
        
        return date;
    }

    /**
     * Executes a given SQL Statement and returns the first column of all rows.
     * @param sqlStatement Statement to execute and search for results.
     * @return Returns a column of numbers from the resulting set.
     */
    public static int[] getOneNumberColumn(String sqlStatement) {
        try (ResultSet rs = getDataWithSize(sqlStatement)) {
            // Size comes from the static counter set by getDataWithSize; another query in between
            // changes it.
            int [] numbers = new int[resultSetGetSize()];
            int i = 0;
            
            while (rs != null && rs.next()) {
                numbers[i++] = rs.getInt(1);
            }
            
            return numbers;
        } catch (SQLException e) {
            Log.log("Failed statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
            Log.logException(e);
        }
        
        return new int[0];
    }
    
    /**
     * Executes a given SQL Statement and returns the first column of all rows.
     * @param sqlStatement Statement to execute and search for results.
     * @return Returns a column of strings from the resulting set.
     */
    public static String[] getOneTextColumn(String sqlStatement) {
        try (ResultSet rs = getDataWithSize(sqlStatement)) {
            String [] texts = new String[resultSetGetSize()];
            int i = 0;
            
            while (rs != null && rs.next()) {
                texts[i++] = rs.getString(1);
            }
            
            return texts;
        } catch (SQLException e) {
            Log.log("Failed statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
            Log.logException(e);
        }
        
        return new String[0];
    }

    /**
     * Runs a given SQL statement that writes to the database.
     * @param sqlStatement Statement to execute without retrieving data.
     */
    public static void update(String sqlStatement) {
        try (Statement st = getDB().createStatement()) {
            int affectedRows = st.executeUpdate(sqlStatement);
            Log.log(affectedRows + " rows affected by statement.");
        } catch (SQLException e) {
            Log.log("Failed statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
            Log.logException(e);
            if(dbTxActive) {
            	dbTxErrOccurred = true;
            	Log.log("Error occurred during transaction. Rollback will be initiated during commit.");
            }
        }
    }
    
    /**
     * Returns the number of rows found by the last statement.
     * @return Number of rows returned from statement.
     */
    public static int getRowCount() {
        // Relies on MySQL found_rows, which refers to the last statement on the same connection as
        // getDB.
        return getCount("SELECT found_rows() AS total;");
    }
    
    /**
     * Prepares a SQL statement for execution.
     * @param sql Statement to execute.
     * @return Prepared statement.
     */
    public static PreparedStatement prepareStatement(String sql) {
    	PreparedStatement ps = null;

    	try {
			// Uses the shared connection, so statements run inside an active transaction.
			ps = getDB().prepareStatement(sql);
		} catch (SQLException e) {
        	Log.log("Failed as preparing statement.\nstatement: " + sql);
        	Log.logException(e);
		}
    	
    	return ps;
    }
    
    /**
     * Prepares a SQL statement for execution with the given values bound to its placeholders in order.
     * @param sql Statement to execute.
     * @param values Values for the placeholders.
     * @return Prepared statement.
     */
    public static PreparedStatement prepareStatement(String sql, String... values) {
    	PreparedStatement ps = prepareStatement(sql);
    	try {
    		for (int i = 0; ps != null && i < values.length; i++)
    			ps.setString(i + 1, values[i]);
		} catch (SQLException e) {
        	Log.log("Failed binding the values of statement: " + sql);
        	Log.logException(e);
		}
    	return ps;
    }
    
    /**
     * Prepares a SQL statement for execution that inserts some content in. Returns auto-generated insert id.
     * @param sql Statement to execute.
     * @return Prepared statement.
     */
    public static PreparedStatement prepareStatementInsert(String sql) {
    	PreparedStatement ps = null;

    	try {
			ps = getDB().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		} catch (SQLException e) {
        	Log.log("Failed as preparing insert statement.\nstatement: " + sql);
        	Log.logException(e);
		}
    	
    	return ps;
    }
    
    /**
     * Prepares a SQL statement for execution with a new connection.
     * @param sql Statement to execute.
     * @return Prepared statement.
     */
    public static PreparedStatement prepareStatementNewConnection(String sql) {
    	PreparedStatement ps = null;

    	try {
    		// Takes the next pooled connection in round-robin order; with 8 slots the ninth call
    		// reuses the first.
    		Connection conn = getNewConnection();
			
    		ps = conn.prepareStatement(sql);
		} catch (SQLException e) {
        	Log.log("Failed as preparing statement with new connection \nstatement: " + sql);
        	Log.logException(e);
		}
    	
    	return ps;
    }
    
    /**
     * Gets data from a prepared statement.
     * @param preparedStatement Prepared statement to execute.
     * @return Data as result set. Null if the query fails.
     */
    public static ResultSet preparedStatementGetData(PreparedStatement preparedStatement) {
        try {
        	return preparedStatement.executeQuery();
		} catch (SQLException e) {
			Log.log("Failed prepared statement.");
			Log.log("Error code: " + e.getErrorCode());
			Log.logException(e);
		}
		// A failed query gives null; the helper methods below then return their error value.
		return null;
    }
    
    /**
     * Gets count result from a prepared statement.
     * @param preparedStatement Prepared statement to execute.
     * @return First value as integer. -1 for error/no result.
     */
    public static int preparedStatementGetCount(PreparedStatement preparedStatement) {
    	ResultSet rs = preparedStatementGetData(preparedStatement);
    	int count = -1;

    	try {
			if(rs != null && rs.next()) 
			   count = rs.getInt(1);
			else
				return -1;
		} catch (SQLException e) {
			Log.log("Failed prepared statement preparedStatementGetCount.");
			Log.log("Error code: " + e.getErrorCode());
			Log.logException(e);
		}
    	
    	return count;
    }
    
    /**
     * Returns only 1 value (first column of first row) of a preparedStatement.
     * @param preparedStatement Statement to execute.
     * @return That 1 returned value.
     */
    public static String preparedStatementGetOne(PreparedStatement preparedStatement) {
    	ResultSet rs = preparedStatementGetData(preparedStatement);
    	String s = null;
    	
    	try {
			if(rs != null && rs.next()) 
			   s = rs.getString(1);
		} catch (SQLException e) {
			Log.log("Failed prepared statement preparedStatementGetOne.");
			Log.log("Error code: " + e.getErrorCode());
			Log.logException(e);
		}
    	
    	return s;
    }

    /**
     * Returns only 1 date (first column of first row) of a preparedStatement.
     * @param preparedStatement Statement to execute.
     * @return That 1 returned date. Null for no value.
     */
    public static Date preparedStatementGetDate(PreparedStatement preparedStatement) {
    	ResultSet rs = preparedStatementGetData(preparedStatement);
    	Date d = null;
    	
    	try {
			if(rs != null && rs.next()) 
			   d = rs.getDate(1);
		} catch (SQLException e) {
			Log.log("Failed prepared statement preparedStatementGetDate.");
			Log.log("Error code: " + e.getErrorCode());
			Log.logException(e);
		}
    	
    	return d;
    }
    /**
     * Returns all values of a column (first column, all rows) of a preparedStatement.
     * @param preparedStatement Statement to execute.
     * @return Array with all column returned values.
     */
    public static String[] preparedStatementGetOneTextColumn(PreparedStatement preparedStatement) {
    	ArrayList<String> data = new ArrayList<String>();
    	ResultSet rs = preparedStatementGetData(preparedStatement);
    	if(rs == null)
    		return new String[0];
    	
    	try {
    		while(rs.next()) {
    			data.add(rs.getString(1));
    		}
    		rs.close();
    	} catch (SQLException e) {
			Log.log("Failed prepared statement preparedStatementGetOneTextColumn.");
			Log.log("Error code: " + e.getErrorCode());
			Log.logException(e);
		}
    	
    	return data.toArray(new String[0]);
    }

    /**
     * Returns all values of a column (first column, all rows) of a preparedStatement.
     * @param preparedStatement Statement to execute.
     * @return Array with all column returned values.
     */
    public static int[] preparedStatementGetOneIntColumn(PreparedStatement preparedStatement) {
    	ArrayList<Integer> data = new ArrayList<Integer>();
    	ResultSet rs = preparedStatementGetData(preparedStatement);
    	if(rs == null)
    		return new int[0];
    	
    	try {
    		while(rs.next()) {
    			data.add(rs.getInt(1));
    		}
    		rs.close();
    	} catch (SQLException e) {
			Log.log("Failed prepared statement preparedStatementGetOneIntColumn.");
			Log.log("Error code: " + e.getErrorCode());
			Log.logException(e);
		}
    	
    	// Unboxes each Integer; SQL NULL was already read as 0 by getInt.
    	return data.stream().mapToInt(i -> i).toArray();
    }
    
    /**
     * Checks if a table exists in the database.
     * @param tablename Table name to look for.
     * @return True if the table exists.
     */
    public static boolean isTable(String tablename) {
    	boolean returnValue = true;
    	
    	// The name is bound as the LIKE pattern, so "_" and "%" act as wildcards.
    	try (PreparedStatement ps = getDB().prepareStatement("SHOW TABLES LIKE ?;")) {
    		ps.setString(1, tablename);
			returnValue = ps.executeQuery().next();
		} catch (SQLException e) {
			Log.log("DB isTable failed on '" + tablename + "'");
			Log.logException(e);
			returnValue = false;
		}
    	
    	return returnValue;
    }
    
    /**
     * Returns how many connections can be handled.
     * @return Maximum number of pooled connections.
     */
    public static int getMaxConnections() {
    	return multiConnections.length;
    }
    
    /**
     * Gets the next connection to the database, cycling through the pooled connections.
     * @return DB connection.
     */
    public static synchronized Connection getNewConnection() {
    	// continue with the next connection, if possible
    	multiConnectionIndex++;
    	if(multiConnectionIndex >= multiConnections.length)
    		multiConnectionIndex = 0;
    	
    	if(multiConnections[multiConnectionIndex] == null)
    		getConnection(multiConnectionIndex);
    	else
    		Log.log("DB connections returning connection ID " + multiConnectionIndex);
    	
    	return multiConnections[multiConnectionIndex];
    }
    
    /**
     * Gets a database connection for multi threading support. Connection is also generated if it does not exist.
     * An ID outside of 0 to max - 1 falls back to the current connection index.
     * @return DB connection for multi thead use.
     */
    public static synchronized Connection getConnection(int connectionID) {
    	// An out-of-range ID silently uses the current round-robin slot instead of failing.
    	if(connectionID < 0 || connectionID >= getMaxConnections()) 
    		connectionID = multiConnectionIndex;
    	
    	if(multiConnections[connectionID] == null) {
    		// connect exits the program on failure, so a null is never stored here.
    		multiConnections[connectionID] = connect();
    		Log.log("DB created connection ID " + connectionID);
    	}
    	
    	return multiConnections[connectionID];
    }
    
    /**
     * Starts or reuses DB connection for common SQL calls
     * @return DB connection.
     */
    public static Connection getDB() {
    	if (connection == null) {
    		connection = connect();
		}
    	
    	return connection;
    }
    
    /**
     * Creates a new database connection for any use.
     * @return DB connection.
     */
    private static Connection connect() {
    	Connection conn = null;
    	
    	try {
        	conn = DriverManager.getConnection(Config.getDBurl(), Config.getDBproperties());
        } 
        catch (Exception e) {
        	Log.log("Getting DB connection failed!\n" + Config.getDBurl());
        	Log.logException(e);
        	e.printStackTrace();
        	// A failed connection ends the whole process with exit code 1.
        	System.exit(1);
        }
    	
    	return conn;
    }

    /**
     * Closes database connections used by the current application.
     */
    public static void close() {
        try {
            if (connection != null) {
                connection.close();
            }
            // Closed connections stay in the array, so later calls get a closed connection, not a
            // new one.
            for(Connection c : multiConnections) {
            	if(c != null) {
            		c.close();
            	}
            }
        } catch (SQLException e) {
            Log.log("DB class failed while closing connection.");
            Log.log("Error code: " + e.getErrorCode());
            Log.log("Error: " + e.getMessage());
            System.exit(1);
        }
    }
    
    /**
     * Returns row count of recent data fetch.
     * @return Number of rows.
     */
    public static int resultSetGetSize() {
    	return numberOfRows;
    }
    
    /**
     * Stores the row count of the recent data fetch.
     */
    private static void setResultSetSize() {
    	numberOfRows = 0;

		try {
			// Moves to the last row to read its number as the count, then rewinds so callers start
			// before the first row.
			resultSet.last();
			numberOfRows = resultSet.getRow();
	        resultSet.beforeFirst();
		} catch (SQLException e) {
			Log.log("DB class failed while trying to set result size.");
            Log.log(e.getMessage());
		}        
    }

    /**
     * Deletes the rows of a temporary table belonging to the given GUI id or to entries older than one day,
     * and removes the matching entries from temp_mgr.
     * @param guiid GUI id whose rows are removed.
     * @param tablename Name of the temporary table.
     */
    public static void clearTempTable(String guiid, String tablename) {
    	// Removes this GUI's rows plus rows of any GUI whose temp_mgr entry for this table is
    	// older than one day.
    	updateWithParameters("DELETE FROM " + quoteIdentifier(tablename) + " WHERE guiid=?"
    			+ " OR guiid IN (\tSELECT guiid FROM temp_mgr \tWHERE `table`=?"
    			+ " AND timestamp < TIMESTAMPADD(DAY, -1, NOW()));", guiid, tablename);
    	// Runs after the first delete, since that one looks up expired entries in temp_mgr.
    	updateWithParameters("DELETE FROM temp_mgr WHERE `table`=? AND (guiid=?"
    			+ " OR timestamp < TIMESTAMPADD(DAY, -1, NOW()));", tablename, guiid);
    }

    /**
     * Quotes a name for use as an identifier in a SQL statement.
     * @param name Name of the table or column.
     * @return Name enclosed in backticks.
     */
    private static String quoteIdentifier(String name) {
    	// Doubles embedded backticks so the name cannot end the quoted identifier.
    	return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Runs a SQL statement with string parameters that writes to the database.
     * @param sqlStatement Statement with placeholders to execute without retrieving data.
     * @param params Values for the placeholders in order.
     */
    public static void updateWithParameters(String sqlStatement, String... params) {
        try (PreparedStatement ps = getDB().prepareStatement(sqlStatement)) {
            for (int i = 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            int affectedRows = ps.executeUpdate();
            Log.log(affectedRows + " rows affected by statement.");
        } catch (SQLException e) {
            Log.log("Failed statement: " + sqlStatement);
            Log.log("Error code: " + e.getErrorCode());
            Log.logException(e);
            // Marks the transaction failed so transactionCommit rolls back instead of committing.
            if(dbTxActive) {
            	dbTxErrOccurred = true;
            	Log.log("Error occurred during transaction. Rollback will be initiated during commit.");
            }
        }
    }
    
    /**
     * Sets autoincrement on a table in the database to the next free number.
     * @param tablename Name of table to change.
     * @param id_property Name of table column where the auto increment index is.
     */
    public static void resetAutoIncrement(String tablename, String id_property) {
    	String id = Utils.isEmpty(id_property) ? "id" : id_property;
		// An empty table or failed query returns -1 from getCount, so autoValue becomes 0.
		int autoValue = getCount("SELECT MAX(" + quoteIdentifier(id) + ") FROM " + quoteIdentifier(tablename) + ";");
		autoValue++;

		update("ALTER TABLE " + quoteIdentifier(tablename) + " AUTO_INCREMENT = " + autoValue + ";");

        Log.log("resetAutoIncrement sat " + tablename + " auto_increment value to " + autoValue);
    }
    
    /**
     * Transaction state is static and tied to the shared getDB connection only; pooled connections
     * are unaffected.
     */
    private static boolean dbTxActive = false;
    private static boolean dbTxErrOccurred = false;
    private static Savepoint dbTxSavepoint = null;
    
    /**
     * Allows use of use several SQL statements that may have to be rollen back together like a normal atomic transactions.<br>
     * I would not use this. Think twice before doing so. Prime unstable way!
     */
    public static void transactionStart() {
    	Connection c = getDB();
    	if(dbTxActive) {
    		Log.log("Invalid state for DB_TX_START. Transaction already active.");
    	}
    	else {
    		dbTxActive = true;
    		dbTxErrOccurred = false;
    		
			try {
	    		// Turns off auto commit so later update calls on this connection are held until
	    		// commit or rollback.
	    		c.setAutoCommit(false);
				dbTxSavepoint = c.setSavepoint();
			} 
			catch (SQLException e) {
				Log.log("DB failed while starting transaction.");
				Log.logException(e);
			}
    	}
    }
    
    /**
     * Marks the active transaction failed, so transactionCommit rolls it back, as after a failed update.
     */
    public static void transactionFailed() {
    	if(dbTxActive)
    		dbTxErrOccurred = true;
    }
    
    /**
     * Transactions with multiple SQL statements get commited when all statements were executed.<br>
     * If an update failed during the transaction, it is rolled back to the savepoint instead.
     * @return If the transaction was successful.
     */
    public static boolean transactionCommit() {
    	Connection c = getDB();
    	if(dbTxActive) {
    		// Cleared first, so the transaction counts as ended even when commit or rollback
    		// fails.
    		dbTxActive = false;
    		
			try {
				if(!dbTxErrOccurred) {
		    		c.commit();
		    		c.setAutoCommit(true);
		    		return true;
				}
				else {
					dbTxErrOccurred = false;
					Log.log("Errors occurred during transaction. Rolling back.");
					
					// Rolls back to the savepoint set at start and restores auto commit for later
					// statements.
					c.rollback(dbTxSavepoint);
		    		c.setAutoCommit(true);
					
					return false;
				}
			} catch (SQLException e) {
				Log.log("DB transaction failed during commit. Trying to roll back.");
				Log.logException(e);
				try {
					c.rollback(dbTxSavepoint);
		    		c.setAutoCommit(true);
				} catch (SQLException e1) {
					Log.log("DB transaction failed during rollback.");
					Log.logException(e1);
				}
				
				return false;
			}
    		
    	}
    	else {
    		Log.log("Invalid state for DB_TX_COMMIT. No active transaction.");
    		
    		return false;
    	}
    }
}
