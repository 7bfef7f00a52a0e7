/*
 * Registers an account over HTTP on a background thread and moves the UI to the next screen. First
 * a GET to port 8080 at "/register" on the SERVER property returns the URL to use. A POST to that
 * URL must return an "sc" header, the session code. A second POST then carries that code as "c"
 * along with the form body. The response's "r=" line decides the outcome: 0 stores the credentials
 * and shows the credential form, 1 reports a taken username, and any other value reports failure.
 * An email starting with a bang selects action "gen" and sends fixed values in place of the user's
 * fields.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

public class RegisterThread implements Runnable {
    private MORANGE midlet;
    private String password;
    private String mobile;
    private String email;
    private RegisterScreen screen = null;

    public RegisterThread(MORANGE midlet, String email, String password, String mobile, RegisterScreen screen) {
        this.midlet = midlet;
        // Email and mobile are lowercased here; the password keeps its case.
        this.email = email.toLowerCase();
        this.password = password;
        this.mobile = mobile.toLowerCase();
        this.screen = screen;
    }

    public void run() {
        if (!MORANGE.startsWithBang(this.email)) {
        }
        String contextUrl = "";
        String postData = "";
        String action;
        if(MORANGE.startsWithBang(this.email)){
            action="gen";
        }else{
            action="reg";
        }

        try{
            String body="";
            String url = this.midlet.getAppProperty("SERVER");
            // The whole response body is taken as the server URL for the next requests.
            byte[] responseBytes=HttpHelper.requestWithRetry(contextUrl,url+":8080","/register", "GET", null, null, null);
            String serverUrl=StringUtil.bytesToString(responseBytes);
            Hashtable headers = new Hashtable();
            HttpHelper.request(null,serverUrl,"POST",null,("rand=test").getBytes(),headers);
            // Read from the headers table filled by the request; a missing or empty code throws
            // and ends in the catch block below.
            String sessionCode=(String)headers.get("sc");
            if(StringUtil.isEmpty(sessionCode)) throw new Exception("Registration error");
            StringBuffer postBody = new StringBuffer();
            postBody.append("a=").append(action).append("&");
            postBody.append("l=").append(StringUtil.language).append("&");
            // A literal "%2B" becomes "+" before the number is URL-encoded into the body.
            mobile = StringUtil.replace(mobile, "%2B", "+");

            if (!MORANGE.startsWithBang(this.email)) {
                postBody.append("e=").append(HttpHelper.urlEncode(this.email)).append("&");
                postBody.append("p=").append(HttpHelper.urlEncode(this.password)).append("&");
                postBody.append("m=").append(HttpHelper.urlEncode(mobile)).append("&");
                postBody.append("ae=").append("dummy@dummy");
            }else {
                postBody.append("d=").append("@unreg.chatservice.example").append("&");
                postBody.append("p=").append("!");
            }
            Hashtable parameters = new Hashtable();
            parameters.put("c", sessionCode);
            responseBytes = HttpHelper.request(contextUrl, serverUrl, "POST", parameters, StringUtil.stringToBytes(postBody.toString()), null);
            // Lines are split on CR and LF, and empty lines are skipped because delimiters are not
            // returned.
            LineTokenizer lines = new LineTokenizer(StringUtil.bytesToString(responseBytes), "\r\n");
            String line = null;
            // Stays -1 if no "r=" line arrives, which leads to the failure branch; a non-numeric
            // value throws NumberFormatException instead.
            int code = -1;
            while(lines.hasMoreElements()) {
                line = lines.nextToken();
                if(line.startsWith("r=")) {
                    code = Integer.parseInt(line.substring(2));
                } else if(line.startsWith("e=")) {
                    // Server-supplied email and password replace the local ones; they are what
                    // gets stored on success or put back into the form.
                    this.email = line.substring(2);
                } else if(line.startsWith("p=")) {
                    this.password = line.substring(2);
                }
            }

            switch(code){
                case 0:{
                    MORANGE.instance.userName=this.email;
                    MORANGE.instance.password=this.password;
                    // Removes the form's last item, the status line, before adding the new status.
                    this.screen.registerForm.deleteItem(this.screen.registerForm.getItemCount()-1);
                    this.screen.registerForm.addTextItem(LangStrings.translate("Registered!"), Styles.statusStyle);
                    try{
                        // The one-second pause leaves the status visible before the screen
                        // changes.
                        Thread.currentThread().sleep(1000);
                    }catch(Exception interrupt){}
                    MORANGE.instance.showCredentialForm();
                    break;
                }
                case 1:{
                    this.screen.registerForm.deleteItem(this.screen.registerForm.getItemCount()-1);
                    this.screen.registerForm.addTextItem(LangStrings.translate("Username already exists\nTry another name"), Styles.statusStyle);
                    try{
                        Thread.currentThread().sleep(1000);
                    }catch(Exception interrupt){}
                    MORANGE.instance.showRegistrationWithFields(this.email, this.password, mobile);
                    break;
                }
                default:{
                    this.screen.registerForm.deleteItem(this.screen.registerForm.getItemCount()-1);
                    this.screen.registerForm.addTextItem(LangStrings.translate("Registration failed.\nCheck your network settings\n"), Styles.statusStyle);
                    try{
                        Thread.currentThread().sleep(1000);
                    }catch(Exception interrupt){}
                    MORANGE.instance.showRegistrationWithFields(this.email, this.password, mobile);
                }
            }
        }catch(Exception e){
            System.out.println("Error in ThreadRegister: "+e);
            // Unlike the branches above, the whole form is cleared, and after three seconds the
            // login form is shown.
            this.screen.registerForm.deleteAll();
            this.screen.registerForm.addTextItem(LangStrings.translate("Unable to connect to server.\nPlease check your internet connection\n"));
            try{
                Thread.currentThread().sleep(3000);
            }catch(Exception interrupt){}
            MORANGE.instance.showLoginForm();
        }
    }
}
