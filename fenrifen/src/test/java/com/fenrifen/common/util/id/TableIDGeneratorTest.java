package com.fenrifen.common.util.id;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.id.IdentifierGenerationException;
import org.junit.Test;

public class TableIDGeneratorTest {

	private static final String URL = "jdbc:h2:mem:ids;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=500";

	public static class Item {
		String id;
		String name;
	}

	private static long single(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		assertTrue(rs.next());
		return rs.getLong(1);
	}

	@Test(timeout = 60000)
	public void hibernateCreatesTableAndHandsOutIdsInBlocks() throws Exception {
		SessionFactory sf = new Configuration().setProperty("hibernate.connection.driver_class", "org.h2.Driver")
				.setProperty("hibernate.connection.url", URL)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create-drop").addResource("tableid.hbm.xml")
				.buildSessionFactory();
		Session session = sf.openSession();
		session.beginTransaction();
		for (int i = 0; i < 5; i++) {
			Item item = new Item();
			item.name = "n" + i;
			assertEquals(String.valueOf(i), session.save(item));
		}
		session.getTransaction().commit();
		session.close();

		Connection conn = DriverManager.getConnection(URL);
		assertEquals(6, single(conn, "select next_id from id_gen where id = 1"));
		assertEquals(5, single(conn, "select count(*) from item"));

		// a plain JDBC connection, a block set by hand and a missing counter row
		conn.createStatement().execute("insert into id_gen values (7, 100)");
		conn.setAutoCommit(false);
		assertEquals(100, TableID.nextID("7", conn));
		assertEquals(101, TableID.nextID("7", conn));
		assertEquals(102, TableID.nextID("7", conn));
		assertEquals(104, single(conn, "select next_id from id_gen where id = 7"));
		TableID.setID("9", 10, 12);
		assertEquals(10, TableID.nextID("9"));
		assertEquals(11, TableID.nextID("9"));
		assertEquals(-1, TableID.nextID("9"));
		try {
			TableID.nextID("404", conn);
			fail();
		} catch (IdentifierGenerationException expected) {
		}

		// a block fetched inside a transaction leaves that transaction to its own commit or rollback
		session = sf.openSession();
		session.beginTransaction();
		session.save(new Item());
		session.flush();
		session.save(new Item());
		session.getTransaction().rollback();
		session.close();
		assertEquals(5, single(conn, "select count(*) from item"));
		assertEquals(8, single(conn, "select next_id from id_gen where id = 1"));

		// a counter that can't be raised fails the fetch instead of retrying for ever
		Connection other = DriverManager.getConnection(URL);
		other.setAutoCommit(false);
		other.createStatement().executeUpdate("update id_gen set next_id = next_id");
		assertEquals(103, TableID.nextID("7", conn));
		try {
			TableID.nextID("7", conn);
			fail();
		} catch (IdentifierGenerationException expected) {
		}
		session = sf.openSession();
		try {
			session.save(new Item());
			session.save(new Item());
			fail();
		} catch (IdentifierGenerationException expected) {
		}
		session.close();
		other.rollback();
		conn.rollback();
		other.close();

		sf.close();
		assertFalse(conn.getMetaData().getTables(null, null, "ID_GEN", null).next());
		conn.close();
	}
}
