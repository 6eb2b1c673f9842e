/*
 * Opens the device's mail composer through an ACTION_SENDTO mailto intent. Subject, body, HTML
 * flag and recipients are held in fields that the share methods and sendTo fill before they call
 * composeMail, which only reads them. Sharing wraps each line of text in paragraphs inside an
 * asset template. HTML bodies are converted with Html.fromHtml before they are attached as
 * EXTRA_TEXT.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusMailAgent extends PapyrusServiceAgent {

    public interface Delegate {
        void mailAgentDidComposeMail(PapyrusMailAgent agent, boolean result);
    }
    private Delegate mDelegate;

    private String mSubject;
    private String mMessageBody;
    private boolean mHtmlMessage;
    private ArrayList<String> mRecipients;


    /**
     * Splits on newlines and wraps each piece in p tags followed by two newlines, so "a\nb"
     * becomes "<p>a</p>\n\n<p>b</p>\n\n". split drops trailing empty lines, while inner blank
     * lines become empty paragraphs.
     */
    private String getHtmlWithText(String text) {
        StringBuilder result = new StringBuilder(512);
        String separator = "\n";
        String[] components = text.split(separator);
        for (String token : components) {
            result.append("<p>");
            result.append(token);
            result.append("</p>");
            result.append(separator);
            result.append(separator);
        }
        return result.toString();
    }

    private String getMessageBodyForSharingText(String text) {
        String template = BKAssetManager.getStringWithContentsOfFile("BaseKit/sharing_mail_template.xhtml");
        // String.replace substitutes every occurrence of the placeholder in the template.
        return template.replace("=[TEXT]=", getHtmlWithText(text));
    }

    public void composeMail() {
        // Joins recipients with commas, so a and b give "mailto:a,b". A null or empty list gives a
        // bare "mailto:" with no address.
        StringBuilder recipients = new StringBuilder();
        if (mRecipients != null) {
            for (String recipient : mRecipients) {
                if (recipients.toString().length() > 0) {
                    recipients.append(",");
                }
                recipients.append(recipient);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipients.toString()));
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        String body = mMessageBody;
        // Html.fromHtml turns the template markup into styled text, so the mail app receives
        // formatted text rather than raw tags.
        if (mHtmlMessage) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        BaseKit.getApplication().startActivity(intent);
    }


    public String getMessageBody() {
        return mMessageBody;
    }

    public ArrayList<String> getRecipients() {
        return mRecipients;
    }

    public String getSubject() {
        return mSubject;
    }

    public boolean isHtmlMessage() {
        return mHtmlMessage;
    }


    /**
     * Resets the subject and body to empty plain text, so content from an earlier share is not
     * carried into a direct mail.
     */
    public void sendTo(ArrayList<String> recipients) {
        setSubject("");
        setMessageBody("");
        setHtmlMessage(false);
        setReceipients(recipients);
        composeMail();
    }


    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setHtmlMessage(boolean htmlMessage) {
        mHtmlMessage = htmlMessage;
    }

    public void setMessageBody(String messageBody) {
        mMessageBody = messageBody;
    }

    public void setReceipients(ArrayList<String> receipients) {
        mRecipients = receipients;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void shareText(String text) {
        String title = BKResources.getLocalizedString(R.string.msg_mail_001, "좋은 구절을 공유합니다.");
        setSubject(title);
        String messageBody = getMessageBodyForSharingText(text);
        setMessageBody(messageBody);
        setHtmlMessage(true);
        // Recipients are cleared, so the composer opens with no address from an earlier sendTo.
        setReceipients(null);
        composeMail();
    }


    public void shareWithParams(HashMap<String, String> params) {
        // Same flow as shareText, except that the subject and text come from the "title" and
        // "message" entries.
        String title = params.get("title");
        String message = params.get("message");
        this.setSubject(title);
        String messageBody = getMessageBodyForSharingText(message);
        this.setMessageBody(messageBody);
        this.setHtmlMessage(true);
        this.setReceipients(null);
        this.composeMail();
    }
}
