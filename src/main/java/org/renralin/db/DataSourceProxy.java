package org.renralin.db;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
* Class to provide setup and tear down of connections, and deliver SQL matters to their corresponding
* methods in DatabaseProxy
*/
public class DataSourceProxy
{

	/**
	* Looks up the named data source in the JNDI environment context
	* (<code>java:/comp/env</code>) and opens a connection from it.
	*
	* @param dataSourceName name of the data source within the environment context
	*/
	public static Connection getConnection( String dataSourceName)
	throws DBException
	{
		cat.debug("<ENTRY>");
		Connection conn=null;
		try{
			// Initial Context for JNDI
			InitialContext ic = new InitialContext();
			// Names are resolved inside the java:/comp/env context, so dataSourceName is the bare
			// name under it, not a full JNDI path.
			Context envContext = (Context) ic.lookup("java:/comp/env");

			// Name for the data source
			DataSource ds = (DataSource) envContext.lookup(dataSourceName);

			conn = ds.getConnection();
		}catch(Exception e) {
			cat.error(e);
			// Naming, cast and pool failures all become a DBException carrying only the original
			// message; the cause itself is only logged.
			throw new DBException( e.getMessage());
		}
		cat.debug( "<EXIT>" );
		return conn;
	}

	/**
	* executeQuery
	*
	* Opens a connection to the data source, runs the query and closes the connection again.
	* @param dataSourceName name of the JDBC source as specified in <code>web.xml</code>
	* @param sql The SQL query to execute. If a select then the complete recordset is
	* grabbed and returned.
	*
	* @return A result list as delivered by <code>DatabaseProxy.executeQuery( conn, sql )</code>.
	*
	* @exception DBException
	**/
	public static List executeQuery( String dataSourceName, String sql )
		throws DBException
		{
			cat.debug( "<ENTRY>" );
			ArrayList results=null;
			Connection conn = null;
			try{
				// Each call takes its own connection and gives it back in finally, so no
				// connection is held between calls.
				conn = getConnection( dataSourceName );
				results = DatabaseProxy.executeQuery( conn, sql );
			}catch(Exception e){
				cat.error( e );
				throw new DBException( e.getMessage() );
			}finally{
				// A failure while closing is logged and swallowed, so it never replaces the result
				// or an exception already on its way out.
				try{
					conn.close();
					conn = null;
				}catch(Exception e){
					cat.fatal( e );
				}
			}
			cat.debug( "<EXIT>" );
			return results;
		}

	/**
	 * Runs sql as a plain Statement through DatabaseProxy on a connection of its own and returns
	 * the affected row count.
	 */
	public static int executeUpdate( String dataSourceName, String sql )
		throws DBException
		{
			cat.debug( "<ENTRY>" );
			int rowsAffected=0;
			Connection conn = null;
			try{
				conn = getConnection( dataSourceName );
				rowsAffected = DatabaseProxy.executeUpdate( conn, sql );
			}catch(Exception e){
				cat.error( e );
				throw new DBException( e.getMessage() );
			}finally{
				try{
					conn.close();
					conn = null;
				}catch(Exception e){
					cat.fatal( e );
				}
			}
			cat.debug( "<EXIT>" );
			return rowsAffected;
		}

	/**
	*
	* This method expects a <code>java.util.List</code> containing <code>null</code>,
	* <code>java.lang.Long</code> or <code>java.lang.String</code> values.
	* It converts the values for the parameters at this stage.
	* <p>
	* @param dataSourceName name of the JDBC source as specified in <code>web.xml</code>
	* @param sql The UPDATE, INSERT or DELETE statement to execute.
	*/
	public static int executeUpdate( String dataSourceName, String sql, List parms )
		throws DBException
		{
			cat.debug( "<ENTRY>" );
			int rowsAffected=0;
			Connection conn = null;
			try{
				conn = getConnection( dataSourceName );
				rowsAffected = DatabaseProxy.executeUpdate( conn, sql, parms );
			}catch(Exception e){
				cat.error( e );
				throw new DBException( e.getMessage() );
			}finally{
				try{
					conn.close();
					conn = null;
				}catch(Exception e){
					cat.fatal( e );
				}
			}
			cat.debug( "<EXIT>" );
			return rowsAffected;
		}

	/**
	* The stored procedure is invoked through <code>DatabaseProxy.executeDmlProcedure</code> with
	* the given parameters.
	* @param dataSourceName name of the JDBC source as specified in <code>web.xml</code>
	*/

	public static int executeDmlProcedure( String dataSourceName, String sp, List parms )
		throws DBException
		{
			cat.debug( "<ENTRY>" );
			int rowsAffected = 0;
			Connection conn = null;
			try{
				conn = getConnection( dataSourceName );
				rowsAffected = DatabaseProxy.executeDmlProcedure(conn, sp, parms);
			}catch(Exception e){
				cat.error( e );
				throw new DBException( e.getMessage() );
			}finally{
				try{
					conn.close();
					conn = null;
				}catch(Exception e){
					cat.fatal( e );
				}
			}
			cat.debug( "<EXIT>" );
			return rowsAffected;
		}

	/**
	* This method will return a <code>java.util.List</code> holding the records
	* produced by the stored procedure, as converted by <code>DBUtils.convertResultToList</code>.
	* <p>
	* The method accepts a <code>java.util.List</code> containing <code>java.lang.String</code>
	* or <code>java.lang.Long</code> Objects.
	* It converts the values for the parameters at this stage so as to perform the correct SQL statement.
	*
	* @param dataSourceName name of the JDBC source as specified in <code>web.xml</code>
	**/

	public static List executeQueryProcedure( String dataSourceName, String sp, List parms )
		throws DBException 
		{
			cat.debug( "<ENTRY>" );
			List results = null;
			Connection conn = null;
			try{
				conn = getConnection( dataSourceName );
				// LIST makes DatabaseProxy convert the rows before the connection is closed below;
				// closing a connection also closes its statements and result sets.
				results = (List) DatabaseProxy.executeQueryProcedure( conn, sp, parms, DatabaseProxy.LIST );
			}catch(Exception e){
				cat.error( e );
				throw new DBException( e.getMessage() );
			}finally{
				try{
					conn.close();
					conn = null;
				}catch(Exception e){
					cat.fatal( e );
				}
			}
			cat.debug( "<EXIT>" );
			return results;
		}

	// Used for simple logging.
	protected static org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance("org.renralin.db");

	public final static String about = "$Id$";
}
