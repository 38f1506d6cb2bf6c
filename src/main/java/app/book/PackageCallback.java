/*
 * Callback through which PackageTask delivers the package JSON, or null.
 */
package app.book;

import org.json.JSONObject;

public interface PackageCallback {

	public void onPackageLoaded(JSONObject jsonObject);
}
