// Stand-in for the ERP framework's environment (outside code, not to be had here): the ERP home
// folder is the one that the system property dravedor.dir names.
package dravedor.erp.framework.core;

public class DravedorEnvironment {

	public String getDravedorDir() {
		return System.getProperty("dravedor.dir");
	}
}
