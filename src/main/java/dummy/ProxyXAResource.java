/*
 * Wraps an XAResource and passes every XA call to it. It prints a log line and the current stack
 * trace before start, end, commit, rollback and forget, and after prepare. Timeout, recovery and
 * isSameRM calls are forwarded without logging.
 */
package dummy;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This is proxy/wrapper of the 
 * javax.transaction.xa.XAResource.
 * 
 * It could be used for logging some events and intercepting some delayed events.
 * There can be also other applications, e.g. monitoring, testing, etc. 
 *
 */
public class ProxyXAResource implements XAResource {

	XAResource del;
	
	ProxyXAResource(XAResource xares) {
		del = xares;
	}

	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		log("commit "+ onePhase, xid);
		del.commit(xid, onePhase);
	}

	@Override
	public void end(Xid xid, int flags) throws XAException {
		log("end "+ flags, xid);
		del.end(xid, flags);
	}

	@Override
	public void forget(Xid xid) throws XAException {
		log("forget ", xid);
		del.forget(xid);
	}

	@Override
	public int getTransactionTimeout() throws XAException {
		return del.getTransactionTimeout();
	}

	@Override
	public boolean isSameRM(XAResource other) throws XAException {
		// The driver knows only its own resources, so another proxy is compared by its delegate.
		if (other instanceof ProxyXAResource)
			other = ((ProxyXAResource) other).del;
		return del.isSameRM(other);
	}

	@Override
	public int prepare(Xid xid) throws XAException {
		// Logging after delegating records the resource manager's vote, such as XA_OK or
		// XA_RDONLY; if the delegate throws, nothing is logged.
		int vote = del.prepare(xid);
		log("prepare result: " + vote, xid);
		return vote;
	}

	@Override
	public Xid[] recover(int count) throws XAException {
		return del.recover(count);
	}

	@Override
	public void rollback(Xid xid) throws XAException {
		log("rollback ", xid);
		del.rollback(xid);
	}

	@Override
	public boolean setTransactionTimeout(int seconds) throws XAException {
		return del.setTransactionTimeout(seconds); 
	}

	@Override
	public void start(Xid xid, int flags) throws XAException {
		log("start "+ flags, xid);
		del.start(xid, flags);
	}
	
	
	private void log(String msg, Xid xid) {
        // The tag is the identity hash of the delegate, so proxies around one driver resource
        // share it.
        System.out.println("##### XAResource [" + System.identityHashCode(del) +"] "
        		+msg+"; " + toString(xid));
        // The stack trace is printed to standard error only to show the caller chain; nothing is
        // thrown.
        new Exception().printStackTrace();
	}
	


	private static String toString(Xid xid) {
		final byte[] globalid = xid.getGlobalTransactionId();
  	   	final byte[] branch = xid.getBranchQualifier();
        final int format = xid.getFormatId();
        StringBuilder sb = new StringBuilder();
        sb.append(format).append(":");
        // Bytes are appended as signed decimals with no separator, so {1, 12} and {11, 2} both
        // give 112; the text is for reading, not for telling ids apart.
        for (int i = 0; i < globalid.length; ++i)
      	  sb.append(globalid[i]);
        sb.append("; branch: ");
        for (int i = 0; i < branch.length; ++i)
        	  sb.append(branch[i]);
        
        return sb.toString();
	}
}
