/*
 * Sends a contact email in the background. sendEmail builds a local AsyncTask whose doInBackground
 * posts the email, name and message to the send-mail endpoint through RequestHandler, then starts
 * the task at once. The reply string reaches onPostExecute but is not read, so callers get back no
 * result or error.
 */
package kenya.deriv.deriv.kenya.mpesa;

import android.os.AsyncTask;

import java.util.HashMap;

public class EmailSenderApi {
    public EmailSenderApi() {
    }

    public void sendEmail(String email,String name, String message ) {

        class RegisterUser extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... voids) {
                //creating request handler object
                RequestHandler requestHandler = new RequestHandler();

                //creating request parameters
                HashMap<String, String> params = new HashMap<>();
                // Only the email is trimmed; name and message are sent exactly as given.
                params.put("email",email.trim());
                params.put("name",name);
                params.put("message", message);

                Endpoints homeUrls = new Endpoints();
                String url = homeUrls.SendMailUrl;

                return requestHandler.sendPostRequest(url, params,"","");
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

            }
        }
        RegisterUser up = new RegisterUser();
        up.execute();
    }
}
