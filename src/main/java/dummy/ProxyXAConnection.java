/*
 * Wraps a driver XAConnection and forwards every call to it, except that the XAResource it returns
 * is wrapped in a ProxyXAResource so that transaction-branch calls pass through that proxy's
 * logging.
 */
package dummy;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Proxy of the XAConnection. 
 * It would be used for logging creation and closing XAConnection and for getting XAResources.
 *
 */
public class ProxyXAConnection implements XAConnection {

	/**
	 * The delegate that receives every call; it is set once in the constructor.
	 */
	final XAConnection del;
	
	Connection con;
	XAResource xares;
	
	ProxyXAConnection(XAConnection con) {
		this.del = con;
	}
	
	@Override
	public XAResource getXAResource() throws SQLException {
		log("getXAResource");
		// The wrapper is created on the first request and cached, so later calls return the same
		// proxy and the driver is asked for its resource only once.
		if (xares == null)
			xares = new ProxyXAResource(del.getXAResource());
		return xares;
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		del.addConnectionEventListener(listener);
	}

	@Override
	public void close() throws SQLException {
		log("close");
		// Closing passes straight through, and the cached resource proxy is not cleared.
		del.close();
	}

	@Override
	public Connection getConnection() throws SQLException {
		log("getConnection");
		return del.getConnection();
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		del.removeConnectionEventListener(listener);
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		del.addStatementEventListener(listener);
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		del.removeStatementEventListener(listener);
	}
	
	// Logging is disabled.
	private void log(String msg) {
	}

}
