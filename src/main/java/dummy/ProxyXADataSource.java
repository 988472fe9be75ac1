/*
 * Extends the MySQL XA data source so that each XAConnection it hands out is wrapped in a
 * ProxyXAConnection, while plain connections come back unwrapped from the superclass.
 */
package dummy;

import com.mysql.jdbc.jdbc2.optional.MysqlXADataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;

/**
 * Proxy of the MysqlXADataSource. 
 * It would be used for getting XAConnections, similar to real DataSource.
 */
public class ProxyXADataSource extends MysqlXADataSource {

	public ProxyXADataSource() {
	}
	
	@Override
	public XAConnection getXAConnection() throws SQLException {
		log("getXAConnection");
		// A new proxy is built on each call, around the connection opened by the superclass, so
		// all connection settings come from the inherited configuration.
		return new ProxyXAConnection(super.getXAConnection());
	}
	
	@Override
	public XAConnection 	getXAConnection(String user, String password) 
	    throws SQLException {
		log("getXAConnection " + user + "; "+ password);
		return new ProxyXAConnection(super.getXAConnection(user, password));
	}
	
	@Override
	public Connection getConnection(String userID, String pass) 
			throws SQLException {
		log("getConnection");
		return super.getConnection(userID, pass);
	}

	// Logging is disabled.
	private void log(String msg) {
	}
}
