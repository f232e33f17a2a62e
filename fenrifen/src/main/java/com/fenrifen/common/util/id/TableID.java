/*
 * Hands out numeric IDs per type in blocks reserved from a database table, one row per type.
 * getTableID keeps one TableID per type in the static managers map, and each instance holds the
 * range [currentID, maxID). When that range is used up, the session and connection variants of
 * nextUniqueID call getNextBlock. It reads the row's value, advances it by INCREMENT with a
 * conditional update, commits and adopts the reserved range. TableIDGenerator.configure must set
 * the static SQL and INCREMENT before any block is fetched.
 */
package com.fenrifen.common.util.id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerationException;

public class TableID {

	private String type;
	private long currentID;
	private long maxID;
	
	/**
	 * Shared by every type. Each TableIDGenerator.configure overwrites them, so all instances use
	 * the values of the last configured generator.
	 */
	public static String tableName = "";
	public static String columnName = "";
	public static String query = "";
	public static String update = "";
	/**
	 * Block size, meaning the number of ids per database round trip; it stays 2 until configure
	 * sets it.
	 */
	public static int INCREMENT = 2;

	private static final Log log = LogFactory.getLog(TableID.class);
	
	private static HashMap managers = new HashMap();
	
	public TableID(String type) {
		this.type = type;
		currentID = 0;
		maxID=0;
		// Registers itself, so later getTableID calls for the same type reuse this instance.
		managers.put(type, this);
	}
	
	public static long nextID(String type) {
		return getTableID(type).nextUniqueID();
	}
	public static long nextID(String type, SessionImplementor session)
	throws HibernateException {
		return getTableID(type).nextUniqueID(session);
	}
	public static long nextID(String type, Connection conn) {
		return getTableID(type).nextUniqueID(conn);
	}
	public static void setID(String type, long currentID, long maxID) {
		getTableID(type).setUniqueID(currentID,maxID);
	}

	
	public synchronized long nextUniqueID() {
		// This variant never fetches a block. It returns -1 once the range is exhausted, including
		// on a fresh instance where both bounds are 0.
		if ( currentID >= maxID ) return -1;
		long id = currentID;
		currentID++;
		return id;
	}
	
	public synchronized long nextUniqueID(SessionImplementor session)
	throws HibernateException {
		if ( currentID >= maxID ) getNextBlock(session);
		long id = currentID;
		currentID++;
		return id;
	}
	
	public synchronized long nextUniqueID(Connection conn) {
		if ( currentID >= maxID ) getNextBlock(conn);
		long id = currentID;
		currentID++;
		return id;
	}
	

	
	/**
	 * Replaces the range outright; for example, (100, 200) makes the next ids 100 through 199.
	 */
	public synchronized void setUniqueID(long currentID, long maxID) {
		this.currentID= currentID;
		this.maxID=maxID;
	}
	

	private void getNextBlock(SessionImplementor session)
	throws HibernateException {
		Connection conn;
		try {
			// A connection of its own, so the commit below covers the counter alone and leaves the
			// session's transaction open.
			conn = session.getJdbcConnectionAccess().obtainConnection();
		} catch (SQLException e) {
			throw new IdentifierGenerationException("could not get a connection", e);
		}
		long result = 0;
		int rows = 0;
		long newID=0;
		try {
			do {
				//get the current id
				PreparedStatement qps = null;
				try {
				
					qps = conn.prepareStatement(query);
					// set the type
					qps.setString(1, type);

					ResultSet rs = qps.executeQuery();
					// A missing row for this type is an error, not an implicit insert.
					if ( !rs.next() ) {
						String err = "could not read a hi value - you need to populate the table: " + tableName;
						log.error(err);
						throw new IdentifierGenerationException(err);
					}
					result = rs.getLong(1);
					rs.close();
				}
				 catch (SQLException sqle) {
					log.error("could not read a hi value", sqle);
					throw new IdentifierGenerationException("could not read a hi value", sqle);
				}  finally {
					try {
						if (qps != null) qps.close();
					} catch (SQLException e) {
						log.error(e);
					}
				}
				
				//update the next id 
				PreparedStatement ups = null;
				try {
					ups = conn.prepareStatement(update);
					// The update matches only while the column still holds the value just read.
					// With the column at 40 and INCREMENT 2, it writes 42 and reserves ids 40 and
					// 41. If another process moved the column first, no row changes and the loop
					// reads again.
					newID=result+INCREMENT;
					ups.setLong(1, newID); //set the next id 
					// set the type
					ups.setString(2, type); 
					// and the where condition
					ups.setLong(3, result); 
					
					rows = ups.executeUpdate();
				}  catch (SQLException sqle) {
					log.error("could not update hi value in: " + tableName,
							sqle);
					throw new IdentifierGenerationException("could not update hi value in: " + tableName, sqle);
				}  finally {
					try {
						if (ups != null) ups.close();
					} catch (SQLException e) {
						log.error(e);
					}
				}
			} while ( rows==0 ); //the update was not successfull, the id was changed by an other process
			try {
				// A failed commit is only logged, and the range below is adopted anyway.
				conn.commit();
			} catch (SQLException e) {
				log.error(e);
			}
			
			currentID=result;
			maxID=newID;
			
		} finally {
			try {
				// The connection of its own is closed here.
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void getNextBlock( Connection conn ) {
		long result = 0;
		int rows = 0;
		long newID=0;
		do {
			//get the id 
			PreparedStatement qps = null;
			try {
			
				qps = conn.prepareStatement(query);
				// set the type
				qps.setString(1, type);

				ResultSet rs = qps.executeQuery();
				if ( !rs.next() ) {
					String err = "could not read a hi value - you need to populate the table: " + tableName;
					log.error(err);
					throw new IdentifierGenerationException(err);
				}
				result = rs.getLong(1);
				rs.close();
			}
			 catch (SQLException sqle) {
				log.error("could not read a hi value", sqle);
				throw new IdentifierGenerationException("could not read a hi value", sqle);
			}  finally {
				try {
					if (qps != null) qps.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			
			//update the next id 
			PreparedStatement ups = null;
			try {
				ups = conn.prepareStatement(update);
				newID=result+INCREMENT;
				ups.setLong(1, newID); //set the next id 
				// set the type
				ups.setString(2, type); 
				// and the where condition
				ups.setLong(3, result); 
				
				rows = ups.executeUpdate();
			}  catch (SQLException sqle) {
				log.error("could not update hi value in: " + tableName,
						sqle);
				throw new IdentifierGenerationException("could not update hi value in: " + tableName, sqle);
			}  finally {
				try {
					if (ups != null) ups.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		} while ( rows==0 ); //the update was not successfull, the id was changed by an other process
		try {
			// Commits the caller's connection, so any other uncommitted work on it is committed
			// along with the counter; the connection stays open.
			conn.commit();
		} catch (SQLException e) {
			log.error(e);
		}
		
		currentID=result;
		maxID=newID;
		
	}
	private static synchronized TableID getTableID(String type) {
		TableID tmpObj= (TableID) managers.get(type);
		if ( tmpObj==null) {
			tmpObj= new TableID(type);
			
		}
		return tmpObj;
	}
}
