/*
 * Checks ProxyXADataSource against a live server: plain connections come straight from the driver,
 * while XA connections and resources are proxies around the driver's own objects. The proxies pass
 * listeners, close, timeouts, isSameRM and errors through, and log each branch call on the shared
 * XID. setUp creates the table and redirects stdout and stderr into buffers, so tests can compare
 * the printed log lines with what lines() builds. Every XA connection a test opens goes into
 * opened, and tearDown closes them, rolls back any branch still prepared under XID, and drops the
 * table.
 */
package dummy;

import static javax.transaction.xa.XAResource.*;
import static org.junit.Assert.*;

import java.io.*;
import java.sql.*;
import java.util.*;

import javax.sql.*;
import javax.transaction.xa.*;

import org.junit.*;

import com.mysql.jdbc.ConnectionImpl;
import com.mysql.jdbc.jdbc2.optional.*;

/**
 * One test a job, against the server that db.url, db.user and db.password name.
 */
public class ProxyXADataSourceTest implements ConnectionEventListener, StatementEventListener {

	/**
	 * One shared branch id lets tearDown find leftovers; the expected log renders it as "3:1-5;
	 * branch: 7".
	 */
	static final Xid XID = new MysqlXid(new byte[] {1, -5}, new byte[] {7}, 3);
	static final String USER = System.getProperty("db.user", "root"), PASSWORD = System.getProperty("db.password", "");

	final ProxyXADataSource ds = new ProxyXADataSource();
	final List<XAConnection> opened = new ArrayList<>();
	final List<String> events = new ArrayList<>();
	final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
	final PrintStream stdout = System.out, stderr = System.err;

	@Before
	public void setUp() throws SQLException {
		ds.setURL(System.getProperty("db.url", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false"));
		ds.setUser(USER);
		ds.setPassword(PASSWORD);
		sql("CREATE TABLE IF NOT EXISTS proxy_xa_test (id INT PRIMARY KEY)");
		// Autoflush makes each logged line reach the buffer as soon as it is printed.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void tearDown() throws Exception {
		// Restoring the streams first sends any output from the cleanup rollback to the console
		// instead of a buffer.
		System.setOut(stdout);
		System.setErr(stderr);
		for (XAConnection c : opened)
			c.close();
		// A branch that a failed test left prepared would lock the table for every later run.
		XAConnection c = ds.getXAConnection();
		XAResource res = c.getXAResource();
		// Passing both scan flags fetches every prepared branch in a single recover call.
		if (Arrays.asList(res.recover(TMSTARTRSCAN | TMENDRSCAN)).contains(XID))
			res.rollback(XID);
		c.close();
		sql("DROP TABLE proxy_xa_test");
	}

	@Test
	public void plainConnectionIsTheDriversOwn() throws SQLException {
		try (Connection c = ds.getConnection()) {
			assertTrue(c instanceof ConnectionImpl);
			insert(c, 1);
		}
		assertEquals(1, count());
		// A wrong password must fail, showing that the credentials given here reach the driver.
		assertThrows(SQLException.class, () -> ds.getConnection(USER, PASSWORD + "wrong"));
	}

	@Test
	public void xaConnectionsAreProxies() throws SQLException {
		opened.add(ds.getXAConnection(USER, PASSWORD));
		// The proxy's del is expected to hold the driver's MysqlXAConnection.
		assertTrue(((ProxyXAConnection) opened.get(0)).del instanceof MysqlXAConnection);
		assertTrue(xa() instanceof ProxyXAConnection);
	}

	@Test
	public void xaConnectionHandsOnHandleListenersAndClose() throws SQLException {
		XAConnection xac = xa();
		xac.addConnectionEventListener(this);
		xac.addStatementEventListener(this);
		Connection c = xac.getConnection();
		insert(c, 1);
		c.close();
		// The handle's close fires statementClosed before connectionClosed, and both reach
		// listeners that were registered on the proxy.
		assertEquals(Arrays.asList("statementClosed", "connectionClosed"), events);
		assertEquals(1, count());
		xac.removeConnectionEventListener(this);
		xac.removeStatementEventListener(this);
		c = xac.getConnection();
		insert(c, 2);
		c.close();
		// After removal no new events arrive, so the list still holds only the two from the first
		// handle.
		assertEquals(2, events.size());
		xac.close();
		// Closing the proxy must also close the driver connection it wraps.
		assertThrows(SQLException.class, ((ProxyXAConnection) xac).del::getConnection);
	}

	@Test
	public void xaResourceIsBuiltOnceOverTheDrivers() throws SQLException {
		XAConnection c = xa();
		XAResource res = c.getXAResource();
		// The proxy resource wraps the driver's resource, and getXAResource returns the same proxy
		// each time.
		assertSame(((ProxyXAConnection) c).del.getXAResource(), ((ProxyXAResource) res).del);
		assertSame(res, c.getXAResource());
	}

	@Test
	public void twoPhaseCommitIsLogged() throws Exception {
		XAResource res = work(xa());
		assertEquals(XA_OK, res.prepare(XID));
		res.commit(XID, false);
		assertEquals(1, count());
		// The flags appear as numbers: TMNOFLAGS is 0, TMSUCCESS is 67108864, and 0 is XA_OK.
		assertEquals(lines(res, "start 0", "end 67108864", "prepare result: 0", "commit false"), out.toString());
		// Besides the stdout line, each logged call is expected to write a stack trace through the
		// calling test to stderr.
		assertTrue(err.toString().contains("at dummy.ProxyXADataSourceTest.twoPhaseCommitIsLogged"));
	}

	@Test
	public void rollbackAndOnePhaseCommitAreLogged() throws Exception {
		XAConnection c = xa();
		// The same connection serves two branches with the same XID in turn, one rolled back and
		// one committed in a single phase.
		work(c).rollback(XID);
		assertEquals(0, count());
		XAResource res = work(c);
		res.commit(XID, true);
		assertEquals(1, count());
		assertEquals(lines(res, "start 0", "end 67108864", "rollback ", "start 0", "end 67108864", "commit true"),
				out.toString());
	}

	@Test
	public void anotherConnectionRecoversAndFinishesAPreparedBranch() throws Exception {
		XAConnection c = xa();
		XAResource left = work(c);
		left.prepare(XID);
		// Closing the connection leaves the prepared branch on the server for another connection
		// to recover.
		c.close();
		XAResource res = xa().getXAResource();
		assertTrue(Arrays.asList(res.recover(TMSTARTRSCAN | TMENDRSCAN)).contains(XID));
		// The test expects forget to be logged and to leave the prepared branch still committable.
		res.forget(XID);
		res.commit(XID, false);
		assertEquals(1, count());
		assertEquals(lines(left, "start 0", "end 67108864", "prepare result: 0") + lines(res, "forget ", "commit false"),
				out.toString());
	}

	@Test
	public void otherCallsAndErrorsAreTheDrivers() throws Exception {
		XAResource res = xa().getXAResource();
		assertEquals(0, res.getTransactionTimeout());
		assertFalse(res.setTransactionTimeout(5));
		// isSameRM must answer true both for the driver's own resource and for another proxy.
		assertTrue(res.isSameRM(((ProxyXAResource) xa().getXAResource()).del));
		assertTrue(res.isSameRM(xa().getXAResource()));
		// Preparing a branch that was never started fails with the driver's XAER_RMFAIL, and
		// failed calls print nothing.
		XAException e = assertThrows(XAException.class, () -> res.prepare(XID));
		assertEquals(XAException.XAER_RMFAIL, e.errorCode);
		assertEquals("", out.toString());
	}

	public void connectionClosed(ConnectionEvent event) {
		events.add("connectionClosed");
	}

	public void statementClosed(StatementEvent event) {
		events.add("statementClosed");
	}

	public void connectionErrorOccurred(ConnectionEvent event) {
	}

	public void statementErrorOccurred(StatementEvent event) {
	}

	XAConnection xa() throws SQLException {
		opened.add(ds.getXAConnection());
		return opened.get(opened.size() - 1);
	}

	/** Inserts a row in branch XID on c; gives c's resource. */
	static XAResource work(XAConnection c) throws Exception {
		XAResource res = c.getXAResource();
		res.start(XID, TMNOFLAGS);
		insert(c.getConnection(), 1);
		res.end(XID, TMSUCCESS);
		return res;
	}

	/** What res prints for the events on XID. */
	static String lines(XAResource res, String... events) {
		StringBuilder sb = new StringBuilder();
		for (String event : events)
			sb.append("##### XAResource [" + System.identityHashCode(((ProxyXAResource) res).del) + "] " + event
					+ "; 3:1-5; branch: 7" + System.lineSeparator());
		return sb.toString();
	}

	static void insert(Connection c, int id) throws SQLException {
		try (PreparedStatement st = c.prepareStatement("INSERT INTO proxy_xa_test VALUES (?)")) {
			st.setInt(1, id);
			st.executeUpdate();
		}
	}

	int count() throws SQLException {
		try (Connection c = ds.getConnection()) {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM proxy_xa_test");
			rs.next();
			return rs.getInt(1);
		}
	}

	void sql(String sql) throws SQLException {
		try (Connection c = ds.getConnection()) {
			c.createStatement().execute(sql);
		}
	}
}
