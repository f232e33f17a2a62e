/*
 * Plugs the table-backed TableID allocator into Hibernate as an identifier generator. configure
 * reads the table, column, id and increment parameters, builds the select and conditional update
 * statements and copies them into TableID's static fields. generate then asks TableID for the next
 * id of this generator's row and returns it as a String. The schema methods create the table with
 * one seed row at 0 and drop it.
 */
package com.fenrifen.common.util.id;

import java.io.Serializable;
import java.sql.Types;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.type.Type;

public class TableIDGenerator implements PersistentIdentifierGenerator, Configurable {

	/**
	 * The column parameter
	 */
	public static final String COLUMN = "column";

	/**
	 * The table parameter
	 */
	public static final String TABLE = "table";

	/**
	 * The id parameter
	 */
	public static final String ID = "id";
	/**
	 * The increment parameter
	 */
	public static final String INCREMENT = "increment";

	private static final Log log = LogFactory.getLog(TableIDGenerator.class);

	private String tableName;
	private String columnName;
	private String rowid;

	private int increment;
	
	private String query;
	private String update;

	public void configure(Type type, Properties params, Dialect dialect) {
		tableName = params.getProperty(TABLE);

		columnName = params.getProperty(COLUMN);

		rowid = params.getProperty(ID);
		// The increment parameter must be present and numeric; otherwise Integer.parseInt throws
		// NumberFormatException.
		increment = Integer.parseInt( params.getProperty(INCREMENT) );

		String schemaName = params.getProperty(SCHEMA);
		// A schema is prefixed only to unqualified names: schema app with table ids gives app.ids,
		// while other.ids stays as it is.
		if (schemaName != null && tableName.indexOf('.') < 0)
			tableName = schemaName + '.' + tableName;
		
		query ="select " + columnName + " from " + tableName + " where id = ?";

		// The three placeholders are the new value, the row id and the expected old value, in the
		// order TableID binds them.
		update = "update " + tableName + " set " + columnName + " = ? where id = ? and " + columnName + " = ?";

		//initalize the id generator;
		TableID.tableName = tableName;
		TableID.columnName = columnName;
		TableID.INCREMENT = increment;
		TableID.query = query;
		TableID.update = update;
	}

	public String[] sqlCreateStrings(Dialect dialect) throws HibernateException {
		return new String[] {
				"create table " + tableName + " ( id  " + dialect.getTypeName( Types.INTEGER ) + ", " + columnName + " " + dialect.getTypeName( Types.BIGINT ) + " )",
				"insert into " + tableName + " values ( " + rowid +",0 )"
		};
	}
	
	
	public Object generatorKey() {
		return tableName;
	}
	
	public String[] sqlDropStrings(Dialect dialect) throws HibernateException {
		String[] array = new String[1];
		StringBuffer sqlDropString = new StringBuffer().append("drop table ");
		if ( dialect.supportsIfExistsBeforeTableName() ) sqlDropString.append("if exists ");
		sqlDropString.append(tableName);
		sqlDropString.append( dialect.getCascadeConstraintsString() );
		if ( dialect.supportsIfExistsAfterTableName() ) sqlDropString.append(" if exists");
		array[0] = sqlDropString.toString();
		return array;
	}
	
	public Serializable generate(
        SessionImplementor session, Object object) throws HibernateException {

		// Uses rowid, not the entity, as the TableID type, so every entity mapped with the same id
		// parameter draws from one sequence.
		return String.valueOf(TableID.nextID( rowid, session ));

	}

}
