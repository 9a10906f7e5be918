/*
 * Wraps the app's calls to one server in a single reused OkHttp client. Each URL is Config.host
 * joined to an endpoint path, and every method except signin reads its Authorization header from
 * AppSettings.jwt_token at call time. Calls use execute(), which blocks the calling thread. Bodies
 * go out as JSON or multipart forms, and replies are read whole as text and parsed into a string,
 * object or array. Failures are printed and become an empty string, null or false instead of
 * exceptions. The two download methods stream bytes into the app's files directory after checking
 * that the target path stays inside it.
 */
package solvelix.com.assist.Manager;

import android.content.Context;
import android.util.Log;

import solvelix.com.assist.Config.ApiUrl;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.assist.Data.Config;
import solvelix.com.assist.Data.MessageType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * Used only to find getFilesDir() for the two download methods.
     */
    Context context;
    /**
     * Field initializers, including client = null below, run before this body, so the client built
     * here is the one every method reuses; one instance shares its connection pool across calls.
     */
    public NetworkManager(Context context){
        this.context =context;
        client = new OkHttpClient();
    }

    boolean dir_created = false;
    OkHttpClient client = null;

    /**
     * Posts {"id": AppSettings.userid} as JSON with no Authorization header and returns the
     * "token" field of the reply. It returns "" when the call, the parse or a missing "token" key
     * fails.
     */
    public String signin(){
        String ret_val ="";
        String url  = Config.host+Config.signin;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", AppSettings.userid);
        }catch (Exception e){
            e.printStackTrace();
        }


        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(jsonObject.toString(),JSON);

        Request.Builder builder= new Request.Builder().url(url)
                .post(body);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            String res = response.body().string();
            JSONObject res_obj = new JSONObject(res);
            ret_val = res_obj.getString("token");
            response.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return ret_val;
    }

    /**
     * Sends profile data as JSON when upload_type is 0, or as a multipart form with an image file
     * when it is 1. The result is true whenever the request completes, whatever the HTTP status,
     * and false only when building, sending or reading throws.
     */
    public boolean updateInfo(JSONObject jsonObject, int upload_type){
        boolean ret_val = true;
        String url  = Config.host+Config.info_update;
        RequestBody body = null;
        if(upload_type ==0) {
            MediaType JSON = MediaType.parse("application/json");
            body = RequestBody.create(jsonObject.toString(), JSON);
        }
        else if(upload_type==1){
            try {
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                // Each key other than "image" becomes a text part holding its value as a string;
                // "image" is handled separately as a local file path.
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if(!key.equals("image"))
                        builder.addFormDataPart(key, jsonObject.getString(key));

                }

                // The image part is named after the user id, not the local file, and its bytes are
                // streamed from the path stored under "image".
                body = builder.addFormDataPart("image", AppSettings.userid,
                        RequestBody.create(new File(jsonObject.getString("image")), MediaType.parse("application/octet-stream")))
                        .build();
            }catch (Exception e){

            }
        }
        Request request = null;
        try {

            request = new Request.Builder()
                    .addHeader("Authorization", AppSettings.jwt_token)
                    .url(url)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            // The reply is read and discarded; only exceptions change the result.
            String res = response.body().string();
            response.close();
        }catch (Exception e){
            e.printStackTrace();
            ret_val = false;
        }

        return ret_val;
    }

    /**
     * Posts the given JSON and returns the new channel's "id" from the reply, or "" on any
     * failure, including a reply without "id".
     */
    public String createChannel(JSONObject jsonObject){
        String channelid = "";
        String url = Config.host +Config.channel_create;

        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(jsonObject.toString(),JSON);

        Request.Builder builder= new Request.Builder()
                .addHeader("Authorization", AppSettings.jwt_token)
                .url(url)
                .post(body);
        Request request = builder.build();

        try {
            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.close();

            JSONObject res_obj = new JSONObject(res);
            channelid = res_obj.getString("id");
        }catch (Exception e){
            e.printStackTrace();
        }


        return  channelid;
    }




    /**
     * Posts the given JSON and returns the whole reply as an object, or null if the call fails or
     * the reply is not a JSON object.
     */
    public JSONObject joinChannel(JSONObject jsonObject){
        JSONObject ret_val = null;
        String url = Config.host +Config.channel_join;

        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(jsonObject.toString(),JSON);

        Request.Builder builder= new Request.Builder()
                .addHeader("Authorization", AppSettings.jwt_token)
                .url(url)
                .post(body);
        Request request = builder.build();

        try {
            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.close();

            ret_val = new JSONObject(res);

        }catch (Exception e){
            e.printStackTrace();
        }


        return  ret_val;
    }

    /**
     * GETs the channel list, which must be a top-level JSON array. Example: a reply of "[]" yields
     * an empty array, while "{}" fails the parse and yields null.
     */
    public JSONArray getChannels(){
        JSONArray jsonArray = null;
        String url = Config.host +Config.channel_info;

        Request.Builder builder= new Request.Builder()
                .addHeader("Authorization", AppSettings.jwt_token)
                .url(url)
                .get();
        Request request = builder.build();

        try {
            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.close();

            jsonArray = new JSONArray(res);

        }catch (Exception e){
            e.printStackTrace();
        }


        return  jsonArray;
    }


    /**
     * Posts {"targetid": userid} and returns the parsed reply, or null on any failure.
     */
    public JSONObject blockUser(String userid){
        JSONObject jsonObject = null;
        String url = Config.host + ApiUrl.block_user;
        try {
            JSONObject body_data = new JSONObject();
            body_data.put("targetid", userid);

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(body_data.toString(), JSON);

            Request.Builder builder = new Request.Builder()
                    .addHeader("Authorization", AppSettings.jwt_token)
                    .url(url)
                    .post(body);
            Request request = builder.build();

            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.close();

            jsonObject = new JSONObject(res);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Posts the same {"targetid": userid} body as blockUser to the unblock endpoint, but the reply
     * text is not parsed.
     */
    public JSONObject unblockUser(String userid){
        JSONObject jsonObject = null;
        String url = Config.host + ApiUrl.unblock_user;
        try {
            JSONObject body_data = new JSONObject();
            body_data.put("targetid", userid);

            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(body_data.toString(), JSON);

            Request.Builder builder = new Request.Builder()
                    .addHeader("Authorization", AppSettings.jwt_token)
                    .url(url)
                    .post(body);
            Request request = builder.build();

            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.close();

            // Success is signalled by a fresh empty object; null still means the call threw.
            jsonObject = new JSONObject();
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * GETs the message-status endpoint and returns the reply parsed as a JSON object, or null.
     */
    public JSONObject readMessages(){
        JSONObject jsonObject = null;
        String url = Config.host +Config.message_status;

        Request.Builder builder= new Request.Builder()
                .addHeader("Authorization", AppSettings.jwt_token)
                .url(url)
                .get();
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.close();

            jsonObject = new JSONObject(res);

        }catch (Exception e){
            e.printStackTrace();
        }


        return  jsonObject;
    }

    /**
     * Always sends a multipart form with targetid, content and channel_id taken from jsonObject; a
     * missing key throws and the method returns null. The reply text is logged and then parsed
     * into the returned object.
     */
    public JSONObject sendMessage(JSONObject jsonObject, MessageType messageType, File file){
        JSONObject ret_val = null;
        String url = Config.host +Config.message_send;
        try {
            RequestBody body = null;

            // The "_type" part (messageType's numeric value) and the file part are added only when
            // a file is given; without a file, messageType is never read.
            if(file!=null){
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                builder.addFormDataPart("targetid", jsonObject.getString("targetid"));
                builder.addFormDataPart("content", jsonObject.getString("content"));
                builder.addFormDataPart("channel_id", jsonObject.getString("channel_id"));
                builder.addFormDataPart("_type", messageType.getVal()+"");

                // The part keeps the local file's own name, unlike updateInfo, which names it
                // after the user id.
                builder.addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")));


                body = builder.build();
            }
            else{
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                builder.addFormDataPart("targetid", jsonObject.getString("targetid"))
                        .addFormDataPart("content", jsonObject.getString("content"))
                        .addFormDataPart("channel_id", jsonObject.getString("channel_id"));

                body = builder.build();
            }

            Request request = new Request.Builder()
                    .addHeader("Authorization", AppSettings.jwt_token)
                    .url(url)
                    .post(body)
                    .build();


            Response response = client.newCall(request).execute();
            String res = response.body().string();
            response.close();
            Log.d(AppSettings.TAG, res);

            ret_val = new JSONObject(res);
        }catch (Exception e){
            e.printStackTrace();
        }

        return ret_val;
    }



    /**
     * Downloads the avatar of user id to the files directory under the relative name file_id. It
     * returns the absolute local path, or null for a rejected path, an error status or any I/O
     * failure. Example: id "42" with file_id "avatar/42" fetches host + "/api/avatar/42" into
     * <filesDir>/avatar/42.
     */
    public String downloadLink(String id, String file_id){
        String ret_val = null;
        try {
            String url = Config.host + "/api/avatar/"+id;
            String directory = context.getFilesDir().getAbsolutePath() + "/";
            String local_file_name = directory + file_id;
            // Rejects names that escape the files directory, such as "../x", before any request is
            // made.
            if(!isInsideDirectory(context.getFilesDir(), new File(local_file_name)))
                return null;

            Request request = new Request.Builder()
                    .addHeader("Authorization", AppSettings.jwt_token)
                    .url(url)
                    .get()
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // An error status such as 404 or 401 writes no file and goes to the catch below.
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + response.code());
                InputStream inputStream = response.body().byteStream();
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(local_file_name))) {
                    int read_size = 0;
                    byte[] buffer = new byte[1024];

                    // read returns -1 at end of stream, which ends the copy; 1 KB chunks keep
                    // memory use fixed for large files.
                    while ((read_size = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, read_size);
                    }
                }
                // Set only after the stream is fully copied and closed, so any earlier failure
                // leaves null.
                ret_val = local_file_name;
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){

        }

        return ret_val;

    }

    /**
     * Saves the attachment for message "id" to the files directory under "filename". Returns false
     * only for an empty name or a path outside the directory. Network errors, error statuses and
     * write errors are swallowed and still return true.
     */
    public boolean downloadFile(JSONObject jsonObject){
        try {
            // A missing "id" or "filename" key throws into the outer catch.
            String id = jsonObject.getString("id");
            String file_name = jsonObject.getString("filename");
            if(file_name.isEmpty())
                return false;

            // The endpoint is Config.message_file with the message id appended, and the local name
            // comes from the message itself rather than from the caller.
            String url = Config.host +Config.message_file+id;
            String directory = context.getFilesDir().getAbsolutePath() + "/";
            String local_file_name = directory + file_name;
            if(!isInsideDirectory(context.getFilesDir(), new File(local_file_name)))
                return false;

            Request request = new Request.Builder()
                    .addHeader("Authorization", AppSettings.jwt_token)
                    .url(url)
                    .get()
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // An error status such as 404 or 401 writes no file and goes to the catch below.
                if (!response.isSuccessful())
                    throw new IOException("HTTP " + response.code());
                InputStream inputStream = response.body().byteStream();
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(local_file_name))) {
                    int read_size = 0;
                    byte[] buffer = new byte[1024];

                    while ((read_size = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, read_size);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){

        }

        return true;

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended so
     * that a sibling such as "/data/files2/a" does not pass as inside "/data/files". The base
     * directory itself also fails, because its canonical path lacks the trailing separator.
     */
    private boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns the second-to-last segment of the absolute path, that is, the parent folder's name.
     * Example: "/data/files/avatar/42" splits into "", "data", "files", "avatar", "42" and yields
     * "avatar"; "/x" yields the empty first segment.
     */
    private String getMainPath(File file){
        String split = "/";
        String[] ext_array = file.getAbsolutePath().split(split);
        if(ext_array.length>1)
            return ext_array[ext_array.length-2];
        return "";
    }
}
