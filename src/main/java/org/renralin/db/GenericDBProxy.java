package org.renralin.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
* This class is for stand-alone applications that have no possibility of 
* using JNDI initial context and a datasource.
* It simply relieves you of that cumbersome part and delivers direct access
* to the <code>DatabaseProxy</code> methods. The drawback is that the <code>ConnectionFactory</code>
* is a prerequite.
*/
public class GenericDBProxy extends DatabaseProxy
{

	public static int executeUpdate( String sql )
	throws DBException
	{
		cat.debug( "<ENTRY>" );
		int rowsAffected = 0;
		Connection conn = null;
			try{
				conn = ConnectionFactory.getConnection();
				rowsAffected = DatabaseProxy.executeUpdate(conn, sql);
			}catch( DBException dbE ){
				cat.error( dbE.getMessage() );
				throw dbE;
			}catch( Exception e ){
				cat.error( e.getMessage() );
				throw new DBException( e.getMessage() );
			}finally{
				// If getConnection failed, conn is null; the exception from close is caught here.
				try{ conn.close(); }catch( Exception e ){}
			}
		cat.debug( "<EXIT>" );
		return rowsAffected;
	}


	public static Object executeQuery( String sql, int returnType )
	throws DBException
	{
		cat.debug( "<ENTRY>: sql: " + sql );
		Object result = null;
		Connection conn = null;
			try{
				conn = ConnectionFactory.getConnection();
				result = DatabaseProxy.executeQuery( conn, sql, returnType );
			}catch( DBException dbe ){
				// A DBException from DatabaseProxy passes through unchanged; DatabaseProxy has
				// already logged it.
				throw dbe;
			}catch( Exception e ){
				cat.error( e.getMessage() );
				// Other failures get the "ERROR: " prefix.
				throw new DBException( "ERROR: " + e.getMessage() ); 
			}finally{
				// A ResultSet handed back stays open for the caller, with its connection.
				try{ if( !( result instanceof ResultSet ) ) conn.close(); }catch( Exception e ){}
			}
		cat.debug( "<EXIT>" );
		return result;
	}

	/**
	* The parameters can be any non-null objects; returns the row count of the procedure.
	*/
	public static int executeDmlProcedure( String sp, ArrayList parms )
	throws DBException
	{
		// String.valueOf logs a missing list as "null" rather than failing.
		cat.debug( "<ENTRY>: sp, parms: " + sp + "," + String.valueOf( parms ) );
		int rowsAffected=0;
		Connection conn = null;
		try{
				conn = ConnectionFactory.getConnection();
				rowsAffected = DatabaseProxy.executeDmlProcedure( conn, sp, parms );
			}catch( DBException dbE ){
				cat.error( dbE.getMessage() );
				throw dbE;
			}catch( Exception e ){
				cat.error( e.getMessage() );
				throw new DBException( e.getMessage() );
			}finally{
				try{ conn.close(); }catch( Exception e ){}
			}
		cat.debug( "<EXIT>" );
		return rowsAffected;
	}


	/**
	* The List can only contain java.lang.Long or java.lang.String objects
	*/
	public static Object executeQueryProcedure( String sp, List parms, int returnType )
	throws DBException
	{
		cat.debug( "<ENTRY> sp, parms: " + sp + "," + String.valueOf( parms ) );
		Object o=null;
		Connection conn = null;
			try{
				conn = ConnectionFactory.getConnection();
				// A null parms is accepted, since DatabaseProxy treats it as an empty list.
				o  = DatabaseProxy.executeQueryProcedure( conn, sp, parms, returnType );
			}catch( DBException dbE ) {
				cat.error( dbE.getMessage() );
				throw dbE;
			}catch( Exception e ) {
				cat.error( e.getMessage() );
				throw new DBException( e.getMessage() );
			}finally{
				try{ if( !( o instanceof ResultSet ) ) conn.close(); }catch( Exception e ){}
			}
		cat.debug( "<EXIT>" );
		return o;
	}//stored procedure

	/**
	 * This field hides the inherited DatabaseProxy.cat, but both use category "org.renralin.db",
	 * so output lands in the same place.
	 */
	protected static org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance( "org.renralin.db" );

    public final static String about = "$Revision: 1.2 $";
}//class
