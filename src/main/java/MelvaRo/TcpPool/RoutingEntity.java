/*
 * Holds a route's name, description and class as plain strings. Each field stays null until its
 * setter runs, and the setters neither check nor change the values.
 */
package MelvaRo.TcpPool;

/**
 * One service of an application server's routing table (LISTALLSERVICESNAMES).
 */
public class RoutingEntity {

	private String routeName;
	private String routeDescription;
	private String routeClass;

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public String getRouteClass() {
		return routeClass;
	}

	public void setRouteClass(String routeClass) {
		this.routeClass = routeClass;
	}
}
