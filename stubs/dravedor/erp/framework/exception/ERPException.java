// Stand-in for the ERP framework's exception (outside code, not to be had here): a RuntimeException
// with a message.
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ERPException(String message) {
		super(message);
	}
}
