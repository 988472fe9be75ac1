/*
 * Runs one caller-driven XA sequence over a single XAConnection from ProxyXADataSource, with the
 * URL, user and password taken from the arguments when given. It resets the table through the
 * plain handle, commits a branch holding rows 1 and 2 after a successful prepare, then rolls back
 * a branch holding row 3. The handle and the resource share one connection, so inserts made
 * between start and end belong to the open branch, and the final query prints rows 1 and 2 only.
 */
import static javax.transaction.xa.XAResource.*;

import java.sql.*;

import javax.sql.XAConnection;
import javax.transaction.xa.*;

import com.mysql.jdbc.jdbc2.optional.MysqlXid;

import dummy.ProxyXADataSource;

/**
 * A caller's XA transaction through ProxyXADataSource: two rows committed in one branch, a third
 * rolled back in another. Arguments: JDBC URL, user, password (by default the local MariaDB).
 */
public class XaExample {

	public static void main(String[] args) throws Exception {
		ProxyXADataSource ds = new ProxyXADataSource();
		ds.setURL(args.length > 0 ? args[0] : "jdbc:mysql://127.0.0.1:3306/test?useSSL=false");
		ds.setUser(args.length > 1 ? args[1] : "root");
		ds.setPassword(args.length > 2 ? args[2] : "");
		XAConnection xac = ds.getXAConnection();
		try {
			XAResource res = xac.getXAResource();
			Connection con = xac.getConnection();
			con.createStatement().execute("CREATE TABLE IF NOT EXISTS xa_example (id INT PRIMARY KEY, name VARCHAR(20))");
			// Emptying the table lets a rerun insert ids 1 to 3 again without primary key clashes.
			con.createStatement().execute("DELETE FROM xa_example");

			Xid first = new MysqlXid(new byte[] {1}, new byte[] {1}, 1);
			res.start(first, TMNOFLAGS);
			insert(con, 1, "one");
			insert(con, 2, "two");
			res.end(first, TMSUCCESS);
			// Commits only when prepare returns XA_OK; XA_RDONLY would mean the branch already
			// ended with nothing to commit.
			if (res.prepare(first) == XA_OK)
				res.commit(first, false);

			// A different global id from the first branch keeps the two branches apart on the
			// server.
			Xid second = new MysqlXid(new byte[] {2}, new byte[] {1}, 1);
			res.start(second, TMNOFLAGS);
			insert(con, 3, "three");
			res.end(second, TMSUCCESS);
			// Rolling back straight after end, with no prepare, discards row 3.
			res.rollback(second);

			// This query runs outside any branch and sees only what the first branch committed.
			ResultSet rs = con.createStatement().executeQuery("SELECT * FROM xa_example ORDER BY id");
			while (rs.next())
				System.out.println("row: " + rs.getInt(1) + " " + rs.getString(2));
		} finally {
			xac.close();
		}
	}

	static void insert(Connection con, int id, String name) throws SQLException {
		PreparedStatement st = con.prepareStatement("INSERT INTO xa_example VALUES (?, ?)");
		st.setInt(1, id);
		st.setString(2, name);
		st.executeUpdate();
	}
}
