package installer.common;

/**
 * Thrown when a resource is not in the installer's package.
 */
public class ResourceNotFoundException extends Exception {
	/**
	 * Thrown by copyResourceToLocalFile; the text-file resource reader throws IOException instead.
	 */
	public ResourceNotFoundException(String message) { super(message); }
}
