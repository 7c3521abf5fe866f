package org.renralin.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
* Class to handle all UPDATE, INSERT, DELETE and SELECTS - both
* FUNCTIONS and normal SQL statements.
*
* All SQL work is done in this class...ie - there is no 
* set up and tear down of connections here...rather in the DataSourceProxy.
*/
public class DatabaseProxy
{
	/**
	* Constants to determine return types in the method parameters
	*/
	public final static int LIST = 1;

	/**
	 * SQL_RESULT_SET, like any code other than LIST or 2, makes the query methods return the JDBC
	 * ResultSet itself; 2 is rejected with a DBException.
	 */
	public final static int SQL_RESULT_SET = 3;


	/**
	* Runs the query and returns the rows as a list.
	*/
	public static ArrayList executeQuery( Connection conn, String sql )
	throws DBException
	{
		// The cast holds only while DBUtils.convertResultToList returns an ArrayList; any other
		// List type fails here with a ClassCastException.
		return (ArrayList) executeQuery( conn, sql, LIST );
	}


	/**
	* executeQuery
	* Generic method to perfom all database methods according to parameters.
	* @param conn The Database connection to use for retrieving the recordset
	* @param sql The SQL query to execute. If a select then the complete recordset is
	* grabbed and returned.
	*
	* @return The return type is determined by the value of <code>returnType</code>
	*
	* <ul>
	* <li><code>DatabaseProxy.SQL_RESULT_SET</code> = A JDBC ResultSet Object
	* <li><code>DatabaseProxy.LIST</code> = A result list containing EITHER <code> Object[] </code>
	* row values OR rows of <code>Map</code> column-name/value pairs.
	* </ul>
	*
	* @exception DBException
	**/

	public static Object executeQuery( Connection conn, String sql, int returnType )
	throws DBException
	{
		cat.debug( "<ENTRY>" );
		Object o = null;

		Statement stmt = null;
		ResultSet rs = null;
		SQLWarning warning = null;
		try{
			stmt = conn.createStatement();
			cat.debug( "<SQL_SUMMARY> About to execute SQL query: " + sql );

			// execute() accepts SQL that yields an update count instead of rows; results is then
			// false and null is returned.
			boolean results = stmt.execute( sql );

			cat.debug( "<SQL_RESULT> Results found ?: " + String.valueOf( results ) );
			if( results ){
				rs = stmt.getResultSet();

				switch( returnType ){
					case LIST : {
						o = DBUtils.convertResultToList( rs );
						break;
					}

					// return type 2 is no longer supported
					case 2: throw new DBException( "Attempt to use deprecated functionality that has been compiled out of this version" );

					default: { o = rs; break; }

				}
			}//if
			//there may be several warnings keep getting them
			warning = stmt.getWarnings();
			while (warning != null) {
				cat.warn("<SQL Warning>"+warning.toString());
				warning = warning.getNextWarning();
			}//while

			// rs stays null when the SQL produced no rows, so its warnings are read only when a
			// result set exists.
			if (rs != null) {
				warning = rs.getWarnings();
				while (warning != null) {
					cat.debug("<SQL Warning>"+warning.toString());
					warning = warning.getNextWarning();
				}//while
			}

		}catch( SQLException sqle ){
			// The vendor error code and the SQL are only logged; the DBException keeps just the
			// message.
			int errCode = sqle.getErrorCode();
			cat.error( "\n ==========  Database error encountered code  = " + String.valueOf( errCode ) + "==========" );
			cat.error( sqle );
			cat.error( "SQL executed was: " + sql );
			throw new DBException( sqle.getMessage() );
		}catch( Exception e ){
			// Other failures, including the DBException thrown for return type 2, are wrapped
			// again with the same message.
			cat.fatal( e.getMessage() );
			throw new DBException( e.getMessage() );
		}finally{
			try{
				// If createStatement failed, stmt is null; the exception from close is caught here
				// so it cannot mask the one already thrown. A ResultSet handed back stays open for
				// the caller, with its statement.
				if( !( o instanceof ResultSet ) ) stmt.close();
				stmt = null;
			}catch(Exception e){
				cat.fatal(e.getMessage());
			}
		}
		cat.debug( "<EXIT>" );
		return o;
	}

	/**
	* The UPDATE, INSERT, DELETE SQL statement to execute
	* @param conn The Database connection to use for execution of SQL
	* @param sql The SQL statement to execute.
	*/
	public static int executeUpdate( Connection conn, String sql )
	throws DBException
	{
		cat.debug( "<ENTRY>" );
		int rowsAffected = 0;

		Statement stmt = null;
		try{
			stmt = conn.createStatement();
			cat.debug( "<SQL_SUMMARY> About to execute SQL: \n" + sql );
			rowsAffected = stmt.executeUpdate( sql );
			SQLWarning warning = stmt.getWarnings();
			while( warning != null ){
				cat.debug( "<SQL Warning :>" + warning.toString() );
				warning = warning.getNextWarning();
			}
		}catch( SQLException sqle ){
			int errCode = sqle.getErrorCode();
			cat.error( "\n ==========  Database error encountered code  = " + String.valueOf( errCode ) + "==========" );
			cat.error( sqle );
			cat.error( "SQL executed was: " + sql );
			throw new DBException( sqle.getMessage() );
		}catch( Exception e ){
			cat.fatal( e.getMessage() );
			throw new DBException( e.getMessage() );
		}finally{
			try{
				stmt.close();
			}catch(Exception e){
			}
		}
		cat.debug( "<EXIT>" );
		return rowsAffected;
	}

	/**
	*
	* This method passes the SQL, and by preparing a <code>PreparedStatement</code>,
	* passes the parameters as well.
	* @param conn The <code>java.sql.Connection</code> to the database.
	* @param sql The SQL statement to executed
	* @param parms The parameters in the properly sequenced order. 
	* <strong>Only <code>NULL</code> or <code>java.lang.String</code> and <code>java.lang.Long</code>
	* values can be passed in this list</strong>.
	* @exception SQLException
	* @exception DBException
	*/
	public static int executeUpdate( Connection conn, String sql, List parms )
	throws SQLException, DBException
	{
		cat.debug( "<ENTRY>" );
		int rowsAffected=0;
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement( sql );
			// A null list means no parameters, so the SQL must then contain no placeholders.
			if ( parms == null ) 
			{
				parms = new ArrayList();
			}//if
			for( int j=0; j<parms.size(); j++ )
			{
				
				if ( parms.get( j ) == null ) 
				{
					// JDBC indexes are 1-based: list element 0 binds to the first placeholder.
					ps.setNull( j + 1, java.sql.Types.NULL );
				} //if
				else if ( parms.get( j ) instanceof Long ) 
				{
					ps.setLong( j + 1, ( (Long) parms.get( j ) ).longValue() );
				} else if ( parms.get( j ) instanceof String ) 
				{
					ps.setString( j + 1, (String) parms.get( j ) );
				} else
				{
					cat.debug( "Unknown parameter type supplied for UPDATE" );
					// Any other type, such as Integer, aborts before execution; the statement is
					// still closed in finally.
					throw new DBException( "Unknown parameter type supplied for UPDATE" );
				}//else
			}//for

			cat.debug( "<SQL_SUMMARY> About to execute SQL: \n" + sql );
			cat.debug( "<SQL_VERBOSE> ... with parameters: " );
			for( int j=0; j<parms.size(); j++ )
			{
				// String.valueOf prints null parameters as "null" instead of failing.
				cat.debug( "<SQL_VERBOSE> ... parm" + String.valueOf( j + 1 ) + ": " + String.valueOf( parms.get( j ) ) );
			}
			rowsAffected = ps.executeUpdate();
			SQLWarning warning = ps.getWarnings();
			while( warning != null ){
				cat.warn( "<SQL Warning :>" + warning.toString() );
				warning = warning.getNextWarning();
			}
		}catch( SQLException sqle ){
			int errCode = sqle.getErrorCode();
			cat.error( "\n ==========  Database error encountered code  = " + String.valueOf( errCode ) + "==========" );
			cat.error( sqle );
			cat.error( "SQL executed was: " + sql );
			throw new DBException( sqle.getMessage() );
		}catch( Exception e ){
			cat.fatal( e.getMessage() );
			throw new DBException( e.getMessage() );
		}finally{
			try{
				ps.close();
			}catch(Exception e){
			}
		}
		cat.debug( "<EXIT>" );
		return rowsAffected;
	}

	/**
	* Invokes the stored procedure as <code>{call sp(?,...)}</code>.
	* @param parms Specify the parameters in the required sequence whereby the value for
	* each data type is automatically stored. 
	*/
	public static int executeDmlProcedure( Connection conn, String sp, List parms )
	throws DBException
	{
		cat.debug( "<ENTRY>" );

		CallableStatement cs = null;
		int rowsAffected;
		try{
			// For three parameters this builds "{call sp(?,?,?," and the substring below drops the
			// last comma, giving "{call sp(?,?,?)}"; no parameters give "{call sp()}".
			StringBuffer spCall = new StringBuffer( "{call " + sp + "(" );
			if ( parms == null ) parms = new ArrayList();
			for( int j=0; j<parms.size(); j++ )
			{
				spCall.append( "?," );
			}
			StringBuffer spCall2 = new StringBuffer( spCall.substring( 0, spCall.length() - ( parms.isEmpty() ? 0 : 1 ) ) );
			spCall2.append( ")}" );
			cs = conn.prepareCall( spCall2.toString() );

			for( int j=0; j<parms.size(); j++ )
			{
				if( parms.get( j ) instanceof Long )
				{
					cs.setLong( j + 1, ( (Long) parms.get( j ) ).longValue() );
				}//if
				else if( parms.get( j ) instanceof String )
				{
					cs.setString( j + 1, (String) parms.get( j ) );
				}//if
				else if( parms.get( j ) instanceof Integer )
				{
					cs.setInt( j + 1, ( (Integer) parms.get( j ) ).intValue() );
				}//if
				else if( parms.get( j ) instanceof Object )
				{
					// Every non-null value passes instanceof Object, so all other types go to
					// setObject; only a null element reaches the DBException below.
					cs.setObject( j + 1, parms.get( j ) );
				}//else
				else
				{
					cat.debug( "Unknown parameter type supplied for stored procedure" );
					throw new DBException( "Unknown parameter type supplied for stored procedure" );
				}//else
			}//for
			cat.debug( "<SQL_SUMMARY> About to execute stored procedure: " + sp );
			cat.debug( "<SQL_VERBOSE> ... with parameters: " );
			for( int j=0; j<parms.size(); j++ )
			{
				if ( parms.get( j ) != null ) {
					cat.debug( "<SQL_VERBOSE> ... " + parms.get( j ).getClass().getName() + " parm" + String.valueOf( j + 1 ) + ": " + parms.get( j ).toString() );
				} else {
					cat.debug( "<SQL_VERBOSE> ... parm" + String.valueOf( j + 1 ) + ": null" );
				}
			}
			rowsAffected = cs.executeUpdate();
			SQLWarning warning = cs.getWarnings();
			while( warning != null ){
				cat.warn( "<SQL Warning>" + warning.toString() );
				warning = warning.getNextWarning();
			}
		}catch( SQLException sqle ){
			int errCode = sqle.getErrorCode();
			cat.error( "==========  Database error encountered: code  = " + String.valueOf( errCode ) + " ==========" );
			cat.error( sqle );
			cat.error( "Stored procedure executed was: " + sp );
			throw new DBException( sqle.getMessage() );
		}catch( Exception e ){
			cat.fatal( e.getMessage() );
			throw new DBException( e.getMessage() );
		}finally{
			try{
				cs.close();
				cs = null;
			}catch(Exception e){
			}
		}
		cat.debug( "<EXIT>" );
		return rowsAffected;
	}

	/**
	* The stored procedure is invoked as a function returning a value:
	* <p>
	* <code>{?=call sp(?,...)}</code>
	* <p>
	* The first placeholder is the return value, so the given parameters are
	* bound from the second placeholder on.
	*
	* @param parms Specify the parameters in the required sequence whereby the value for
	* each is automatically stored. Only <code>java.lang.String</code> and
	* <code>java.lang.Long</code> values are accepted.
	* @param returnType <code>LIST</code> for a converted result list, otherwise
	* the JDBC ResultSet is returned
	*
	* @return A List or Object depending on the invoked returnType.
	**/
	public static Object executeQueryProcedure( Connection conn, String sp, List parms, int returnType )
	throws DBException
	{
		cat.debug( "<ENTRY>" );
		Object o = null;
		CallableStatement cs = null;
		ResultSet rs = null;
		SQLWarning warning = null;
		try{
			// The first placeholder is the return value, registered as an INTEGER OUT parameter: two
			// parameters give "{?=call sp(?,?)}", with element 0 bound at index 2; no parameters give
			// "{?=call sp()}".
			StringBuffer spCall = new StringBuffer( "{?=call " + sp + "(" );
			if ( parms == null ) parms = new ArrayList();
			for( int j=0; j<parms.size(); j++ )
			{
				spCall.append( "?," );
			}
			StringBuffer spCall2 = new StringBuffer( spCall.substring( 0, spCall.length() - ( parms.isEmpty() ? 0 : 1 ) ) );
			spCall2.append( ")}" );
			cat.debug( spCall2.toString() );

			cs = conn.prepareCall( spCall2.toString() );
			cs.registerOutParameter( 1, java.sql.Types.INTEGER );

			for( int j=0; j<parms.size(); j++ )
			{
				if( parms.get( j ) instanceof String ){
					// Offset 2: one for 1-based indexing, one for the return-value placeholder.
					cs.setString( j + 2, (String) parms.get( j ) );
				}//if
				else if( parms.get( j ) instanceof Long ){
					cs.setLong( j + 2, ( (Long) parms.get( j ) ).longValue() );
				}//if
				else
				{
					// Unlike executeDmlProcedure, null, Integer and any other type are rejected
					// here.
					cat.debug( "Unknown parameter type supplied for stored procedure" );
					throw new DBException( "Unknown parameter type supplied for stored procedure" );
				}//else
			}//for
			cat.debug( "<SQL_SUMMARY> About to execute stored procedure: " + sp );
			cat.debug( "<SQL_VERBOSE> ... with parameters: " );
			for( int j=0; j<parms.size(); j++ )
			{
				// Null elements were already rejected above, so toString never meets one here.
				cat.debug( "<SQL_VERBOSE> ... parm" + String.valueOf( j + 1 ) + ": " + parms.get( j ).toString() );
			}
			rs = cs.executeQuery();
			if( rs == null ){
				cat.debug( "<SQL_VERBOSE> failed to get result set object " );
			}

			// Determine which return type is required
			switch( returnType ){
				case LIST:
					{
						// Rows are converted before cs is closed in finally, since closing a
						// statement also closes its result set.
						o = DBUtils.convertResultToList( rs );
						break;
					}

				// return type 2 is no longer supported
				case 2: 
					// This DBException is caught by the catch(Exception) below and wrapped again
					// with the same message.
					throw new DBException( "Attempt to use deprecated functionality that has been compiled out of this version" );

				default: { o = rs;	break;}

			}//switch

			warning = cs.getWarnings();
			while( warning != null ){
				cat.warn( "<SQL Warning>" + warning.toString() );
				warning = warning.getNextWarning();
			}

		}catch( SQLException sqle ){
			int errCode = sqle.getErrorCode();
			cat.error( "==========  Database error encountered: code  = " + String.valueOf( errCode ) + " ==========" );
			cat.error( sqle );
			cat.error( "Stored procedure executed was: " + sp );
			throw new DBException( sqle.getMessage() );
		}catch( Exception e ){
			cat.fatal( e.getMessage() );
			throw new DBException( e.getMessage() );
		}finally{
			try{
				// A ResultSet handed back stays open for the caller, with its statement.
				if( !( o instanceof ResultSet ) ) cs.close();
			}catch(Exception e){
			}
		}
		cat.debug( "<EXIT>" );
		return o;
	}


	public final static String about = "$Id$";

	// Category instance for logging.
	protected static org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance( "org.renralin.db" );

}
