/*
 * Loads one package by id in the background from the getpackage endpoint. It passes the parsed
 * JSON, or null on failure, to a PackageCallback on the main thread.
 */
package app.book;

import android.os.AsyncTask;

import org.json.JSONObject;

public class PackageTask extends AsyncTask<Integer,Void,JSONObject>{

    PackageCallback listener;

    public PackageTask(PackageCallback listener){
        this.listener=listener;

    }

    protected JSONObject loadPackage(Integer...integers){
        String url = "https://api.service.example/v2/getpackage?pid=" + integers[0];
        HttpGetClient client = new HttpGetClient();
        JSONObject jsonObject=null;
        try {
            String tempContent = client.get(url, BookManager.INSTANCE.getAccessToken());
            jsonObject=new JSONObject(tempContent);

            System.out.println(jsonObject.toString());
            // Throws, and so yields null, when the reply has no "data" object; the object it
            // returns is discarded.
            jsonObject.getJSONObject("data");
        } catch (Exception e){
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    protected JSONObject doInBackground(Integer... integers) {
        return loadPackage(integers);
    }

    protected void deliverResult(JSONObject jsonObject){
        super.onPostExecute(jsonObject);
        // Called without a null check, so the listener given to the constructor must be non-null.
        listener.onPackageLoaded(jsonObject);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject){
        deliverResult(jsonObject);
    }
}
