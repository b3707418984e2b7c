// Stand-in for the net.ihg utility library (not served by any registry): a logged-in user.
package net.ihg.framework.kernel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.xmap.XMLMarshallable;

/** Its XMap is {"username": ...}; the password is read by fromXMap but never exported. */
public class User implements XMLMarshallable {
	private String username;
	private String password;

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public Map<String, Object> toXMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("username", username);
		return m;
	}

	public void fromXMap(Map<String, Object> map) {
		username = (String) map.get("username");
		if (map.containsKey("password")) password = (String) map.get("password");
	}

	public String getXMLName() {
		return "user";
	}
}
