/* Stand-in for the host framework's object registry interface. */
package uncertain.ocm;

public interface IObjectRegistry {

    Object getInstanceOfType(Class<?> type);
}
