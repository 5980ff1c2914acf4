/*
 * Copies a string map into a JSONObject. Each value is stored as a string, and "p_" is prefixed to
 * any key whose second character is not an underscore.
 */
package calvovio.app.gears3navigation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MapJsonConverter {

	public static JSONObject toJsonObject(HashMap<String, String> data) {

		JSONObject json = new JSONObject();

		try {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				String keyName = entry.getKey();
				Object keyValue = entry.getValue();

				// A key shorter than two characters makes substring throw. The catch then ends the
				// loop, and only the entries added so far are returned.
				if(!keyName.substring(1,2).equals("_")) {
					keyName = "p_" + keyName;
					keyValue = keyValue.toString();
				} else {
					keyValue = keyValue.toString();
				}

				json.put(keyName, keyValue);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        return json;
	}

}
