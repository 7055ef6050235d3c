package pl.edu.agh.zpi.compiler;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import pl.edu.agh.zpi.api.WorkerThread;

/**
 * Klasa zarządzająca uprawnieniami agenta.
 */
public class AgentBehaviourSecurityManager extends SecurityManager {

	/**
	 * Grupa wątków agentów: wątki robocze, a w niej także wątki, które uruchomi kod agenta.
	 */
	public static final ThreadGroup AGENT_THREADS = new ThreadGroup("Agents");

	/**
	 * Kod programu (źródło tej klasy) dostaje wszystkie uprawnienia, inny kod (klasy agentów) tylko domyślne. Bez
	 * tego na wątku agenta JDK nie przeczytałby nawet własności "package.access": sprawdzenie obejmuje ramkę tego
	 * managera.
	 */
	public AgentBehaviourSecurityManager() {
		// Read before the policy is replaced; the new policy compares every domain against this
		// code source.
		final CodeSource programCode = getClass().getProtectionDomain().getCodeSource();
		final Policy defaultPolicy = Policy.getPolicy();
		Policy.setPolicy(new Policy() {
			@Override
			public boolean implies(ProtectionDomain domain, Permission permission) {
				// defaultPolicy was captured before setPolicy, so delegating to it does not call
				// back into this policy.
				return programCode.equals(domain.getCodeSource()) || defaultPolicy.implies(domain, permission);
			}
		});
	}

	/**
	 * Metoda sprawdzająca, czy wywoływany jest wątek agenta.
	 * @return wartość logiczna informująca o tym, czy wątek należy do agenta
	 */
	private boolean isAgent() {
		// wątek uruchomiony przez kod agenta należy do grupy swojego wątku roboczego
		if (Thread.currentThread() instanceof WorkerThread || AGENT_THREADS.parentOf(Thread.currentThread().getThreadGroup())) {
			return true;
		}
		return false;
	}
	
	
	
	@Override
	public void checkPermission(Permission perm) {
		// Non-agent threads pass every check here without consulting any policy. Only agent
		// threads reach SecurityManager's checks, and every override below follows the same rule.
		if (isAgent()) {
			super.checkPermission(perm);
		}
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
		// The same rule applies with an explicit context, such as one taken earlier with
		// getSecurityContext().
		if (isAgent()) {
			super.checkPermission(perm, context);
		}
	}

	/**
	 * Metoda sprawdzająca dostęp do socketów serwera.
	 * @param host - host serwera
	 * @param port - port serwera
	 */
	@Override
	public void checkAccept(String host, int port) {
		if(isAgent())
		{
			super.checkAccept(host,port);
		}
	}

	/**
	 * Metoda sprawdzająca dostęp do wątku.
	 * @param t - wątek
	 */
	@Override
	public void checkAccess(Thread t) {
		if(isAgent())
		{
			super.checkAccess(t);
		}
	}

	@Override
	public void checkAccess(ThreadGroup g) {
		if(isAgent())
		{
			super.checkAccess(g);
		}
	}

	@Override
	public void checkAwtEventQueueAccess() {
		if(isAgent())
		{
			super.checkAwtEventQueueAccess();
		}
	}

	@Override
	public void checkConnect(String host, int port, Object context) {
		if(isAgent())
		{
			super.checkConnect(host, port, context);
		}
	}

	@Override
	public void checkConnect(String host, int port) {
		if(isAgent())
		{
			super.checkConnect(host, port);
		}
	}

	@Override
	public void checkCreateClassLoader() {
		// Class loaders created by non-agent threads are never checked.
		if(isAgent())
		{
			super.checkCreateClassLoader();
		}
	}

	@Override
	public void checkDelete(String file) {
		if(isAgent())
		{
			super.checkDelete(file);
		}
	}

	@Override
	public void checkExec(String cmd) {
		if(isAgent())
		{
			super.checkExec(cmd);
		}
	}

	@Override
	public void checkExit(int status) {
		// Only agent threads are checked, so the program itself can still call System.exit.
		if(isAgent())
		{
			super.checkExit(status);
		}
	}

	@Override
	public void checkLink(String lib) {
		if(isAgent())
		{
			super.checkLink(lib);
		}
	}

	@Override
	public void checkListen(int port) {
		if(isAgent())
		{
			super.checkListen(port);
		}
	}

	@Override
	public void checkMemberAccess(Class<?> clazz, int which) {
		if(isAgent())
		{
			super.checkMemberAccess(clazz, which);
		}
	}

	@Override
	public void checkMulticast(InetAddress maddr) {
		if(isAgent())
		{
			super.checkMulticast(maddr);
		}
	}

	@Override
	public void checkPackageAccess(String pkg) {
		// For agent threads the base check reads the "package.access" property, which only works
		// with the policy installed in the constructor.
		if(isAgent())
		{
			super.checkPackageAccess(pkg);
		}
	}

	@Override
	public void checkPackageDefinition(String pkg) {
		if(isAgent())
		{
			super.checkPackageDefinition(pkg);
		}
	}

	@Override
	public void checkPrintJobAccess() {
		if(isAgent())
		{
			super.checkPrintJobAccess();
		}
	}

	@Override
	public void checkPropertiesAccess() {
		if(isAgent())
		{
			super.checkPropertiesAccess();
		}
	}

	@Override
	public void checkPropertyAccess(String key) {
		if(isAgent())
		{
			super.checkPropertyAccess(key);
		}
	}

	@Override
	public void checkRead(FileDescriptor fd) {
		if(isAgent())
		{
			super.checkRead(fd);
		}
	}

	@Override
	public void checkRead(String file, Object context) {
		if(isAgent())
		{
			super.checkRead(file, context);
		}
	}

	@Override
	public void checkRead(String file) {
		if(isAgent())
		{
			super.checkRead(file);
		}
	}

	@Override
	public void checkSecurityAccess(String target) {
		if(isAgent())
		{
			super.checkSecurityAccess(target);
		}
	}

	@Override
	public void checkSetFactory() {
		if(isAgent())
		{
			super.checkSetFactory();
		}
	}

	@Override
	public void checkSystemClipboardAccess() {
		if(isAgent())
		{
			super.checkSystemClipboardAccess();
		}
	}

	@Override
	public boolean checkTopLevelWindow(Object window) {
		
		return super.checkTopLevelWindow(window);
	}

	@Override
	public void checkWrite(FileDescriptor fd) {
		if(isAgent())
		{
			super.checkWrite(fd);
		}
	}

	@Override
	public void checkWrite(String file) {
		if(isAgent())
		{
			super.checkWrite(file);
		}
	}
}
