/*
 * An Android screen for driving a remote driveline service through a swipeable pager of pages:
 * driveline controls, a color picker and, when the server reports the feature and the device has
 * NFC, a card-scanner page. User actions and NFC tag intents create ApiTask subclasses that send
 * messages, and each task reports back through a matching handle...Response method. Those handlers
 * update status text, play sounds, re-enable buttons, or open settings on a 401. The shared state
 * is driveStatus, the chosen color (colorNumber and colorName) and the scanResults list with its
 * selectedIndex. Fragment onResume and onPause hooks start and stop the ConnectionMonitor poll and
 * NFC foreground dispatch as pages become visible.
 */
package com.cyvavik.driveline;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.com.charterapps.driveline.R;
import com.cyvavik.driveline.nfc.NfcCardReader;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity that owns every network task, all response handling and the pager; the nested fragments
 * call back into it for polling, status colors, NFC dispatch and the shared scan list.
 */
public class TabbedActivity extends AppCompatActivity {

    /**
     * Current color code, kept in step with colorName by setColorNumber: 0 Red, 1 Green, 2 Blue, 3
     * Yellow, 4 Grey, 5 Orange, 6 Purple, 7 Aqua, 8 Brown, and anything else White.
     */
    int colorNumber;
    /**
     * Color name sent with FID, NFID and retract messages; its "Red" default matches the int
     * default 0 of colorNumber.
     */
    String colorName = "Red";

    /**
     * Pager position to return to after the color picker; set to 0 by the driveline page and 2 by
     * the NFC page when each resumes.
     */
    private int currentPage;

    /**
     * Driveline state from the last good status body: 0 queuing, 1 stopped, 2 started; it picks
     * the start or stop dialog and gates the time display.
     */
    int driveStatus = 0;
    /**
     * Loaded in onCreateOptionsMenu; setColor replaces it with a fresh store to persist the picked
     * color.
     */
    ConfigStore settings = null;
    /**
     * True until the first status body that passes isResponseOk, so the first state learned on
     * launch plays no beep.
     */
    boolean initialStatus = true;
    /**
     * Most recently created request task; each send, retract, query or fetch overwrites it.
     */
    ApiTask currentTask = null;

    private SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * startPolling fetches the instance again before every post, so this field always holds the
     * monitor that last scheduled work.
     */
    private ConnectionMonitor poller = ConnectionMonitor.getInstance(this);

    //NFC
    NfcAdapter nfcAdapter;
    /**
     * Built in createNfcAdapter and handed to enableForegroundDispatch; null until the NFC page
     * has created its view.
     */
    PendingIntent pendingIntent;
    private View selectedView;

    /**
     * Scan history shown in the NFC list, newest first: every record is inserted at index 0.
     */
    ArrayList<StatusRecord> scanResults = new ArrayList<StatusRecord>();
    /**
     * Position in scanResults of the record last tapped in the NFC list. Each record added in
     * front moves it on by one.
     */
    int selectedIndex;

    /**
     * Adapter over scanResults, set when the NFC page builds its view and replaced after each NFID
     * response; may be null before the NFC page exists.
     */
    NfcListAdapter nfcListAdapter;

    private Features features;

    //Handle Initial Set Regarding NFC
    private void enableNfcDispatch(){
        // With no adapter the device has no NFC and nothing is enabled. Null filters and tech
        // lists make this activity the target for every tag while it is in front.
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled())
                promptEnableNfc();
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }


    //There is Nfc but it is not enabled, ask the user if they want to enable it
    private void promptEnableNfc()
    {
        // Only shows a toast and opens wireless settings; handling of the user's choice is left to
        // the settings screen.
        Toast.makeText(this, "You need to enable NFC", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }


    /**
     * Turns a tag intent into either an error record in the scan list or an NFID send. Intents
     * with any other action are ignored.
     */
    private void handleNfcIntent(Intent intent){
        String action = intent.getAction();
        System.out.println("*** nfc Intent has been called");

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
            ){

            // NDEF messages are absent when the tag holds no NDEF data, which leads to the "Can
            // not read card" record below.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            //If message isn't properly formatted...
            if (rawMsgs == null){
                // The error record's label is "INVALID" and it carries the current color.
                // Inserting at 0 shifts every record down one, so selectedIndex is bumped to keep
                // pointing at the same record. Example: the selected record at 0 moves to 1 and
                // selectedIndex goes from 0 to 1.
                StatusRecord nfcRecord = new StatusRecord("INVALID", colorNumber, RequestStatus.ERROR,
                "Can not read card");
                scanResults.add(0, nfcRecord);
                selectedIndex++;
                if (nfcListAdapter!=null){
                    nfcListAdapter.notifyDataSetChanged();
                }
                TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
                nfcReceivedText.setText("ERROR: Can not read card");
                System.out.println("ERROR: Can not read card");
                return;
            }
            NdefMessage[] ndefMessage = new NdefMessage[rawMsgs.length];
            System.out.println("*** A Card has been read");
            for (int i = 0; i < rawMsgs.length; i++) {
                ndefMessage[i] = (NdefMessage) rawMsgs[i];
            }

            //Parse Card for String
            String nfid = NfcCardReader.readNfid(ndefMessage);
            // The NFID and key come from the NDEF payload; the card UID comes separately from the
            // Tag extra.
            String caKey = NfcCardReader.readCaKey(ndefMessage);

            String cardUid;
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            cardUid = NfcCardReader.readCardUid(tag);

            if(cardUid!=null){
                System.out.println("CardUid: " + cardUid);
            }
            if(nfid!=null){
                System.out.println("NFID: " + nfid);
            }
            if(caKey!=null){
                System.out.println("caKey: " + caKey);
            }
            //If record doesn't have proper tag
            if(!NfcCardReader.isValidCard(ndefMessage)
                    || nfid==null || nfid.length()<2
                    || caKey == null || caKey.length()<2
                    || cardUid==null || cardUid.length()<2){
                // Reached when isValidCard fails or any of NFID, key or UID is null or shorter
                // than 2 characters. For example, a one-character NFID lands here even if the
                // other two values are fine.
                System.out.println("Invalid Card 1");
                StatusRecord nfcRecord = new StatusRecord("INVALID", colorNumber, RequestStatus.ERROR,
                "Card Missing Data");
                scanResults.add(0, nfcRecord);
                selectedIndex++;
                if (nfcListAdapter!=null){
                    nfcListAdapter.notifyDataSetChanged();
                }
                TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
                nfcReceivedText.setText("ERROR: Card Missing Data");
                return;
            }

            //If everything is successful
                System.out.println("Sending NFCFid: " + nfid);
                // Only cards that pass every check reach the server; the reply comes back through
                // handleNfidResponse.
                sendNfcFid(cardUid, nfid, caKey);
        }
    }


    //Disable Polling
    public void stopPolling ()
    {
        // Drops any poll still queued on the monitor's handler; startPolling queues it again. Both
        // pages call this from onPause, as does the activity.
        poller.handler.removeCallbacks(poller.timerTask);
    }

    //Enable / Disable Buttons
    public void enableButtons ()
    {
        // Each button is looked up and checked for null because the current layout may not include
        // the driveline page's buttons.
        Button toggleSwitch = (Button) findViewById(R.id.startButton);
        if(toggleSwitch != null){
            toggleSwitch.setEnabled(true);
        }

        Button sendFidButton = (Button) findViewById(R.id.sendButton);
        if(sendFidButton != null){
            sendFidButton.setEnabled(true);
        }
    }

    //Fetch JSON values
    public String extractJsonValue(String rawString, String key)
    {
        // Parses the whole body again on every call. A body that is not JSON, a null body or a
        // missing key all end in the catch and return null. Numbers come back as text, so a status
        // of 200 reads as "200".
        try {
            JSONTokener tokener = new JSONTokener(rawString);
            JSONObject jsonObj = new JSONObject(tokener);
            return jsonObj.get(key).toString();
        } catch (Exception e){
            Log.e("Dispatch", "Exception validating json response");
        }
        return null;
    }

    //VID colorLabels
    public void handleColorLabelsResponse(TaskResult serverResponse)
    {
        // Only a 200 response is used. Each label is applied only when its key is present and its
        // button exists, so the buttons keep their layout text on a partial reply or when the
        // picker page has no view.
        if(serverResponse== null || serverResponse.getStatusCode() != HttpStatus.SC_OK)
        {
            Log.e("Dispatch", "Failed to fetch Color Labels");
            return;
        }
        String redLabel = extractJsonValue(serverResponse.getBody(), "RED_LABEL");
        String greenLabel = extractJsonValue(serverResponse.getBody(), "GREEN_LABEL");
        String yellowLabel = extractJsonValue(serverResponse.getBody(), "YELLOW_LABEL");
        String blueLabel = extractJsonValue(serverResponse.getBody(), "BLUE_LABEL");
        String orangeLabel = extractJsonValue(serverResponse.getBody(), "ORANGE_LABEL");
        String purpleLabel = extractJsonValue(serverResponse.getBody(), "PURPLE_LABEL");
        String aquaLabel = extractJsonValue(serverResponse.getBody(), "AQUA_LABEL");
        String greyLabel = extractJsonValue(serverResponse.getBody(), "GREY_LABEL");
        String brownLabel = extractJsonValue(serverResponse.getBody(), "BROWN_LABEL");
        Button redButton = (Button) findViewById(R.id.redButton);
        Button greenButton = (Button) findViewById(R.id.greenButton);
        Button yellowButton = (Button) findViewById(R.id.yellowButton);
        Button blueButton = (Button) findViewById(R.id.blueButton);
        Button orangeButton = (Button) findViewById(R.id.orangeButton);
        Button purpleButton = (Button) findViewById(R.id.purpleButton);
        Button aquaButton = (Button) findViewById(R.id.aquaButton);
        Button greyButton = (Button) findViewById(R.id.greyButton);
        Button brownButton = (Button) findViewById(R.id.brownButton);
        if(redLabel!=null && redButton!=null){
            redButton.setText(redLabel);
        }
        if(greenLabel!=null && greenButton!=null) {
            greenButton.setText(greenLabel);
        }
        if(yellowLabel!=null && yellowButton != null){
            yellowButton.setText(yellowLabel);
        }
        if(blueLabel!=null && blueButton!=null){
            blueButton.setText(blueLabel);
        }
        if(orangeLabel!=null && orangeButton!=null){
            orangeButton.setText(orangeLabel);
        }
        if(purpleLabel!=null && purpleButton!=null){
            purpleButton.setText(purpleLabel);
        }
        if(aquaLabel!=null && aquaButton!=null){
            aquaButton.setText(aquaLabel);
        }
        if(greyLabel!=null && greyButton!=null){
            greyButton.setText(greyLabel);
        }
        if(brownLabel!=null && brownButton!=null){
            brownButton.setText(brownLabel);
        }
    }

    //Driveline Pressed
    public void showStartDialog(final ApiTask newTask)
    {
        // The start task is built by the caller before the dialog opens; it runs only on YES, so
        // NO leaves it unexecuted and sends nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Driveline");
        builder.setMessage("Start the Driveline?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                disableButtons();
                Log.w("Dispatch", "User started the driveline");
                // Buttons are disabled before sending; the response handler turns them back on.
                newTask.execute("CONTROL_MSG", "start");
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    //Retract Prompt
    public void showRetractDialog(final String fidForRetract)
    {
        // The fid is the text parsed from the received line by retractPressed; YES sends a plain
        // (non-NFC) retract.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Driveline");
        builder.setMessage("Do you wish to retract: " + fidForRetract + "?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Log.w("Dispatch", "Sending retract for fid: " + fidForRetract);
                disableButtons();
                // retractFid also disables the buttons, so calling disableButtons again here has
                // no further effect.
                retractFid(fidForRetract);
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    //Retract Prompt for NFC Cards
    public void showNfcRetractDialog(final String nfcFidForRetract, final int colorCode)
    {
        // Offered only for list records whose status is Sent. The record's own color code is
        // turned into a name, so the retract carries the color the card was scanned with rather
        // than the current one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Driveline");
        builder.setMessage("Do you wish to retract: " + nfcFidForRetract + "?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Log.w("Dispatch", "Sending nfc retract for nfcFid: " + nfcFidForRetract);
                String nfcColorName = colorNameFor(colorCode);
                TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
                nfcReceivedText.setText("Retracting: " + nfcFidForRetract);
                retractNfcFid(nfcFidForRetract, nfcColorName);
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }


    //Send UID and NFID to the Server
    public void sendNfcFid(final String nfcCardUid, final String nfcFid, final String caKey) {
        // A missing network only updates the screen to the lost-connection text; the task below is
        // still created and executed.
        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }
        // The message carries UID, NFID, key and the current color name in that order;
        // handleNfidResponse receives the reply.
        currentTask = new NfcAddTask(TabbedActivity.this);
        currentTask.execute("NFID_MSG", nfcCardUid, nfcFid, caKey, colorName);


        TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
        nfcReceivedText.setText("Sending: " + nfcFid);
    }


    /**
     * On a 401 the settings screen is opened and the body is still passed to handleDriveStatus. A
     * 408 and a null response both show the lost-connection text. Any other code also goes to
     * handleDriveStatus.
     */
    public void handleProcessFidResponse(TaskResult serverResponse)
    {
        enableButtons();
        String toastText = "ProcessCtl Message returned a null response";

        if(serverResponse!=null)
        {
            toastText = "ProcessFid Message returned" + serverResponse.getBody();
            Log.i("Dispatch", toastText);
            if(serverResponse.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
            {
                Intent settingsIntent = new Intent(TabbedActivity.this, SettingsActivity.class);
                settingsIntent.putExtra("triggeredFrom", TriggerSource.STARTUP.toString());
                startActivity(settingsIntent);
                handleDriveStatus(serverResponse.getBody());

            }
            else if(serverResponse.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT)
            {
                toastText = "Query Message returned a 408, lost connection";
                Log.w("Dispatch", toastText);
                showConnectionLost();
            }
            else handleDriveStatus(serverResponse.getBody());

        }
        else {
            Log.w("Dispatch", toastText);
            showConnectionLost();
        }
    }

    //Stop Drive Dialog
    public void showStopDialog(final ApiTask activeTask)
    {
        // Mirrors the start dialog, but YES sends "stop" on the task made by startStopDriveline.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Driveline");
        builder.setMessage("Stop the Driveline?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                disableButtons();
                Log.w("Dispatch", "User stopped the driveline");
                activeTask.execute("CONTROL_MSG", "stop");
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }


    //Ask the server to retract a scanned NFC fid
    public void retractNfcFid(String nfcFidForRetract, String nfcColorName) {

        // Like the other senders, it only shows the lost-connection text when there is no network
        // and still executes the task.
        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }

        currentTask = new NfcRetractTask(TabbedActivity.this);
        TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
        nfcReceivedText.setText("Retracting: " + nfcFidForRetract);
        currentTask.execute("RETRACT_NFC_FID_MSG", nfcFidForRetract, nfcColorName);
    }


    //Does json yield a valid response
    public boolean isResponseOk(String responseString)
    {
        // A body is good only when its JSON field "status" reads "200". Text such as "OK", a
        // missing field or an unparsable body all give false.
        String statusValue = extractJsonValue(responseString, "status");
        if (statusValue == null || !statusValue.equals("200")) {
            Log.e("Dispatch", "response is invalid");
            return false;
        } else
            return true;
    }

    // Determine ENUM and return the Color Name
    public String colorNameFor(int colorCode)
    {
        // Shares the code table used by setColor. Code 10 and every other unlisted code give
        // "White"; for example 9 and -1 both map to White.
        String colorName;
        switch (colorCode) {
            case 0:
                colorName = "Red";
                break;
            case 1:
                colorName = "Green";
                break;
            case 2:
                colorName = "Blue";
                break;
            case 3:
                colorName = "Yellow";
                break;
            case 4:
                colorName = "Grey";
                break;
            case 5:
                colorName = "Orange";
                break;
            case 6:
                colorName = "Purple";
                break;
            case 7:
                colorName = "Aqua";
                break;
            case 8:
                colorName = "Brown";
                break;
            case 10:
                colorName = "White";
                break;

            default:
                colorName = "White";
                break;
        }
        return colorName;
    }

    //Send Fid on to server for Processing
    public void handleFidResponse(TaskResult serverResponse) {
        // Buttons come back on first, whatever the reply, because sendFid disabled them.
        enableButtons();

        if (serverResponse == null) {
            String toastText = "ProcessFid Message returned a null response";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        String toastText = "ProcessFid Message returned" + serverResponse.getBody();
        Log.i("Dispatch", toastText);

        String displayText = extractJsonValue(serverResponse.getBody(), "DisplayMsg");
        // A 401 opens settings but does not return, so the body is still checked below. Only a 408
        // stops here.
        if (serverResponse.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            Intent settingsIntent = new Intent(TabbedActivity.this, SettingsActivity.class);
            settingsIntent.putExtra("triggeredFrom", TriggerSource.STARTUP.toString());
            startActivity(settingsIntent);
        } else if (serverResponse.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
            toastText = "Query Message returned a 408, lost connection";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        // A DisplayMsg containing "Error" takes priority: it is shown with the quad beep even when
        // the status field is 200.
        if (displayText != null && displayText.contains("Error")) {
            TextView receivedText = (TextView) findViewById(R.id.receivedText);
            receivedText.setText(displayText);
            soundPlayer.play(R.raw.quad_beep);
            soundPlayer.release(this);
            return;
        }

        // The display text is shown with a chime only on a good status; a bad status without
        // "Error" leaves the screen at "Sending: ...".
        if (isResponseOk(serverResponse.getBody())) {
            TextView receivedText = (TextView) findViewById(R.id.receivedText);
            receivedText.setText(displayText);
            soundPlayer.play(R.raw.chime);
            soundPlayer.release(this);
        }
    }

    /**
     * Sends the typed FID with the current color name; handleFidResponse re-enables the buttons
     * that are disabled here.
     */
    public void sendFid(String fidToSend) {
        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }
        disableButtons();

        currentTask = new AddTask(TabbedActivity.this);
        currentTask.execute("FID_MSG", fidToSend, colorName);


        TextView receivedText = (TextView) findViewById(R.id.receivedText);
        receivedText.setText("Sending: " + fidToSend);
    }

    /**
     * Returns the pager to whichever page last recorded itself through setCurrentPage.
     */
    public void cancelColor(View view)
    {

        //Scroll back to the page that was showing before the color picker

            viewPager.setCurrentItem(getCurrentPage());

    }

    /**
     * Bound from the layout; setColor does the actual color change.
     */
    public void changeColor(View view) {
        //Changing color gets handled in update colors method

    }

    /**
     * Called by each page's onResume so that cancelColor and setColor know where to go back to.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }


    // Driveline varieties
    public void handleFeaturesResponse(TaskResult serverResponse) {

        // Logs the body, or the text "null" when there is no response.
        String toastText = "processFeatureMsg Message returned" + (serverResponse != null ? serverResponse.getBody() : null);
        Log.i("Dispatch", toastText);

        // The NFC page is added only on a 200 with a FEATURE_STRING, when Features reports NFC on
        // and the device has an adapter; it becomes position 2, after the driveline and picker
        // pages.
        if(serverResponse!= null && serverResponse.getStatusCode() == HttpStatus.SC_OK) {
            String featureStringJson = extractJsonValue(serverResponse.getBody(), "FEATURE_STRING");
            if(featureStringJson!= null ) {
                features = new Features(featureStringJson);
                //Create fragment bases on which feature is enabled
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                if(features.nfcEnabled && nfcAdapter!=null){
                    NfcScannerFragment nfcFragment = NfcScannerFragment.newInstance();
                    pagerAdapter.addFragment(nfcFragment);
                }
            }
        }
        else {
            Log.e("Dispatch", "Failed to fetch features");
        }
    }


    /**
     * Builds a plain retract with the current color name; handleRetractResponse receives the
     * reply.
     */
    public void retractFid(String fidForRetract) {
        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }
        disableButtons();

        currentTask = new RetractTask(TabbedActivity.this);
        currentTask.execute("RETRACT_FID_MSG", fidForRetract, colorName);

        TextView receivedText = (TextView) findViewById(R.id.receivedText);
        receivedText.setText("Retracting: " + fidForRetract);
    }

    /**
     * The beep plays on every press; the field loses its last character only when it is not empty.
     */
    public void deleteEntered(View v) {
        EditText vidEditText = (EditText)findViewById(R.id.vidEdittext);
        String currentValue = vidEditText.getText().toString();
        soundPlayer.play(R.raw.short_beep);
        soundPlayer.release(this);
        if(currentValue.length()>0){
            String newValue;
            newValue = currentValue.substring(0,currentValue.length()-1);
            vidEditText.setText(newValue);
        }

    }

    /**
     * Appends the pressed button's label while the field is under five characters. For example,
     * "1234" plus "5" gives "12345", and any further digits are ignored.
     */
    public void digitEntered(View v) {
        EditText vidEditText = (EditText)findViewById(R.id.vidEdittext);
        Button buttonPressed = (Button)v;
        String currentValue = vidEditText.getText().toString();
        String newValue;
        String digit;
        digit = buttonPressed.getText().toString();
        soundPlayer.play(R.raw.short_beep);
        soundPlayer.release(this);
        if(currentValue.length()<5) {
            newValue = currentValue + digit;
            vidEditText.setText(newValue, TextView.BufferType.EDITABLE);
        }
    }

    /**
     * Keeps colorName derived from the same code, so the two fields never disagree after this
     * call.
     */
    public void setColorNumber(int colorNumber){
        this.colorNumber = colorNumber;
        this.colorName = colorNameFor(colorNumber);
    }

    /**
     * Turns the reply to an NFID send into a new scan-list record and a screen message.
     */
    public void handleNfidResponse(TaskResult serverResponse) {
        // The status starts as ERROR and stays ERROR unless the result is recognized below. 401
        // and 408 return before any record is made.
        RequestStatus nfcRequestStatus = RequestStatus.ERROR;
        enableButtons();

        if (serverResponse == null) {
            String toastText = "ProcessNFid Message returned a null response";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        String toastText = "ProcessNFid Message response body: " + serverResponse.getBody();
        Log.i("Dispatch", toastText);

        if (serverResponse.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            Intent settingsIntent = new Intent(TabbedActivity.this, SettingsActivity.class);
            settingsIntent.putExtra("triggeredFrom", TriggerSource.STARTUP.toString());
            startActivity(settingsIntent);
            return;
        } else if (serverResponse.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
            toastText = "Query Message returned a 408, lost connection";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        String displayText = extractJsonValue(serverResponse.getBody(), "DisplayMsg");
        String valueSent = extractJsonValue(serverResponse.getBody(), "NFID");
        String resultFromServer = extractJsonValue(serverResponse.getBody(), "Result");
        String resultExplanation = extractJsonValue(serverResponse.getBody(), "Explanation");

        // "Failed" in the result gives FAILED and the quad beep. This check does not return, so
        // the success test below is still evaluated.
        if(resultFromServer != null && resultFromServer.contains("Failed")){
            nfcRequestStatus = RequestStatus.FAILED;
            TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
            nfcReceivedText.setText(displayText);
            soundPlayer.play(R.raw.quad_beep);
            soundPlayer.release(this);

        }
        // SENT needs both a good status and a result equal to "Sent" in any case. The screen shows
        // the NFID echoed by the server, not the card UID that was sent.
        if (isResponseOk(serverResponse.getBody()) && "Sent".equalsIgnoreCase(resultFromServer)) {
            TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
            //Sends the UID, but waits for NFID to be sent from the server and displays this instead
            nfcReceivedText.setText("Received: " + valueSent);
            nfcRequestStatus = RequestStatus.SENT;
            soundPlayer.play(R.raw.chime);
            soundPlayer.release(this);
        }

        // The record's label is the server's NFID and its note is the Explanation. It goes in
        // front, so selectedIndex shifts by one as in handleNfcIntent.
        StatusRecord nfcRecord = new StatusRecord(valueSent, colorNumber, nfcRequestStatus, resultExplanation);
        //NFC ListItem
        scanResults.add(0, nfcRecord);
        selectedIndex++;
        ListView nfcScannedListView = (ListView) findViewById(R.id.nfcScannedListView);
        // A new adapter over the same list replaces the old one and becomes the one later
        // notifyDataSetChanged calls use.
        nfcListAdapter = new NfcListAdapter(getApplicationContext(), R.layout.nfc_list_item_layout, scanResults);
        nfcScannedListView.setAdapter(nfcListAdapter);
    }

    /**
     * Both time fields are shown only while stopped (driveStatus 1) with a non-null time;
     * otherwise they are hidden and cleared. Fields missing from the current layout are skipped.
     */
    public void updateTimeViews(String drivelineTime) {
        TextView timeField = (TextView) findViewById(R.id.drivelineTimeXXXX);
        if (timeField != null) {
            if ((driveStatus == 1) && (drivelineTime!= null)) {
                timeField.setVisibility(View.VISIBLE);
                timeField.setText(drivelineTime);
            } else {
                timeField.setVisibility(View.INVISIBLE);
                timeField.setText("");
            }
        }

        TextView timeFieldNFC = (TextView) findViewById(R.id.nfc_DrivelineTime);
        if (timeFieldNFC != null) {
            if ((driveStatus == 1) && (drivelineTime!=null)) {
                timeFieldNFC.setVisibility(View.VISIBLE);
                timeFieldNFC.setText(drivelineTime);
            }
            else{
                timeFieldNFC.setVisibility(View.INVISIBLE);
                timeFieldNFC.setText("");
            }
        }
    }



    /**
     * Handles the reply to an NFC retract and marks the selected list record as retracted.
     */
    public void handleRetractNfcResponse(TaskResult serverResponse) {
        enableButtons();

        if (serverResponse == null) {
            String toastText = "RetractNfcFid Message returned a null response";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        String toastText = "RetractNfcFid Message returned" + serverResponse.getBody();
        Log.i("Dispatch", toastText);

        String displayText = extractJsonValue(serverResponse.getBody(), "DisplayMsg");
        // Like handleFidResponse, a 401 opens settings and processing continues; only a 408
        // returns.
        if (serverResponse.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            Intent settingsIntent = new Intent(TabbedActivity.this, SettingsActivity.class);
            settingsIntent.putExtra("triggeredFrom", TriggerSource.STARTUP.toString());
            startActivity(settingsIntent);
        } else if (serverResponse.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
            toastText = "RetractNfcFid Message returned a 408, lost connection";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        if (displayText != null && displayText.contains("Error")) {
            TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
            nfcReceivedText.setText(displayText);
            soundPlayer.play(R.raw.quad_beep);
            soundPlayer.release(this);
            return;
        }

        // The record updated is the one at selectedIndex, which was set when a list item was
        // tapped and shifted for each record added since. Example: the item tapped at 0 followed
        // by one new scan is updated at index 1.
        if (isResponseOk(serverResponse.getBody())) {
            TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
            nfcReceivedText.setText(displayText);
            //Update Record
            StatusRecord retractedItem = scanResults.get(selectedIndex);
            retractedItem.setStatus(RequestStatus.RETRACTED);
            retractedItem.setNote("RFID has been retracted");
            nfcListAdapter.notifyDataSetChanged();

            soundPlayer.play(R.raw.chime);
            soundPlayer.release(this);
        }
    }

    /**
     * Writes to both the driveline and NFC message fields, skipping any not in the current layout.
     */
    public void showMessage(String messageText) {
        TextView receivedText = (TextView) findViewById(R.id.receivedText);
        if (receivedText != null) {
            receivedText.setText(messageText);
        }
        TextView nfcReceivedText = (TextView) findViewById(R.id.nfcReceivedText);
        if (nfcReceivedText != null) {
            nfcReceivedText.setText(messageText);
        }
    }

    /**
     * A null response is only logged here and does not show the lost-connection text.
     */
    public void handleQueryResponse(TaskResult serverResponse) {
        if (serverResponse == null) {
            String toastText = "Query Message returned a null response";
            Log.w("Dispatch", toastText);
            return;
        }
        String body = serverResponse.getBody();
        String toastText = "";

        // A 401 opens settings and the body still goes to handleDriveStatus; a 408 stops here
        // after showing the lost-connection text.
        if (serverResponse.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            toastText = "Query Message returned a 401, calling login";
            Log.w("Dispatch", toastText);
            Intent settingsIntent = new Intent(TabbedActivity.this, SettingsActivity.class);
            settingsIntent.putExtra("triggeredFrom", TriggerSource.STARTUP.toString());
            startActivity(settingsIntent);
        } else if (serverResponse.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
            toastText = "Query Message returned a 408, lost connection";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        handleDriveStatus(body);
    }

    /**
     * A null argument derives the text from driveStatus, and any value outside 0 to 2 reads
     * "Connecting". Other text is shown as "Status: " plus the text, so "Lost Connection" becomes
     * "Status: Lost Connection".
     */
    public void updateStatus(String statusText) {
        if (statusText == null) {
            switch (driveStatus) {
                case 0:
                    statusText = "Status: Queuing";
                    break;

                case 1:
                    statusText = "Status: Stopped";
                    break;

                case 2:
                    statusText = "Status: Started";
                    break;

                default:
                    statusText = "Status: Connecting";
                    break;
            }
        } else { // statusText != null
            statusText = "Status: " + statusText;
        }

        TextView statusField = (TextView) findViewById(R.id.drivelineStatus);
        if(statusField != null)
        {
            statusField.setText(statusText);
        }

        TextView statusFieldNFC = (TextView) findViewById(R.id.nfcDrivelineStatus);
        if(statusFieldNFC != null)
        {
            statusFieldNFC.setText(statusText);
        }
    }

    /**
     * Buttons come back on first because retractFid disabled them. A 401 opens settings and
     * continues; a 408 returns.
     */
    public void handleRetractResponse(TaskResult serverResponse) {
        enableButtons();

        if(serverResponse == null)
        {
            String toastText = "RetractFid Message returned a null response";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        String toastText = "RetractFid Message returned" + serverResponse.getBody();
        Log.i("Dispatch", toastText);
        if(serverResponse.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
        {
            Intent settingsIntent = new Intent(TabbedActivity.this, SettingsActivity.class);
            settingsIntent.putExtra("triggeredFrom", TriggerSource.STARTUP.toString());
            startActivity(settingsIntent);
        }
        else if(serverResponse.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT)
        {
            toastText = "RetractFid Message returned a 408, lost connection";
            Log.w("Dispatch", toastText);
            showConnectionLost();
            return;
        }

        String displayText = extractJsonValue(serverResponse.getBody(), "DisplayMsg");

        // A good status plays the chime and any other plays the quad beep; DisplayMsg is shown in
        // both cases, which can be null text when the key is missing.
        if (isResponseOk(serverResponse.getBody())) {
            soundPlayer.play(R.raw.chime);
        } else {
            soundPlayer.play(R.raw.quad_beep);
        }

        TextView receivedText = (TextView) findViewById(R.id.receivedText);
        receivedText.setText(displayText);
        soundPlayer.release(this);
    }

    /**
     * Updates the status text, time, toggle label and sound from a status body, and does nothing
     * unless the body passes isResponseOk.
     */
    public void handleDriveStatus(String responseString)
    {
        if(responseString == null) return;

        if (isResponseOk(responseString)) {
            // Maps the server's DrivelineStatus text to driveStatus: QUEUING is 0, STOPPED is 1,
            // STARTED is 2. Any other text, or none, leaves driveStatus unchanged. Nothing here
            // runs unless the body's status is 200.
            int oldDriveStatus = driveStatus;
            // The toggle label follows the state: "Start" when queuing or stopped and "Stop" when
            // started.
            Button toggleSwitch = (Button) findViewById(R.id.startButton);

            TextView receivedText = (TextView) findViewById(R.id.receivedText);
            // showConnectionLost leaves "Reconnecting..." in this field; the first good status
            // after that swaps it for "Ready...".
            if(receivedText!= null && receivedText.getText().toString().contains("Reconnecting..."))
            {
                receivedText.setText("Ready...");
            }

            String drivelineStatus = extractJsonValue(responseString, "DrivelineStatus");

            if ("QUEUING".equals(drivelineStatus)) {
                driveStatus = 0;
                updateStatus(null);
                updateTimeViews(null);
                if(toggleSwitch != null) {
                    toggleSwitch.setText("Start");
                }
            }

            if ("STOPPED".equals(drivelineStatus)) {
                driveStatus = 1;
                updateStatus(null);
                updateTimeViews(extractJsonValue(responseString,"DrivelineTime"));
                if(toggleSwitch != null) {
                    toggleSwitch.setText("Start");
                }
            }

            if ("STARTED".equals(drivelineStatus)) {
                driveStatus = 2;
                updateStatus(null);
                updateTimeViews(null);
                if(toggleSwitch != null) {
                    toggleSwitch.setText("Stop");
                }
            }

            // The long beep plays only when the state changes to stopped or started after the
            // first good status. For example, going from queuing to started beeps, and going back
            // to queuing does not.
            if (driveStatus != oldDriveStatus) {
                if(driveStatus != 0 && !initialStatus) {
                    soundPlayer.play(R.raw.long_beep);
                    soundPlayer.release(this);
                }
            }

            // Cleared after every good status, so only the first one is silent.
            initialStatus = false;
        }
    }

    /**
     * Returns true while a network is connected or still connecting. Having no active network, or
     * any exception from the lookup, gives false.
     */
    public boolean isNetworkAvailable()
    {
        boolean result = false;
        ConnectivityManager connectMgr =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            // Connecting counts as available, so a request can still be sent before the link is
            // fully up.
            result = info != null && info.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
        return result;
    }


    //Setup NFC Reader and Handle tags at button bottom
    public void createNfcAdapter(){
        // Called from the NFC page's onCreateView, so pendingIntent exists before that page's
        // onResume enables dispatch.
        System.out.println("in createNfcAdapter");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        //This device does not support NFC
        if (nfcAdapter == null){
            Toast.makeText(this, "This device does not support NFC", Toast.LENGTH_LONG).show();
            return;
        }
        // SINGLE_TOP sends tags to this running activity through onNewIntent instead of starting a
        // second copy.
        Intent pendingIntentData = new Intent(this, TabbedActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, pendingIntentData, 0);
    }


    /**
     * The pager starts with the driveline page at 0 and the color picker at 1; the NFC page can
     * only be added later by handleFeaturesResponse.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set Up Pager
        FragmentList listOfFragments = new FragmentList();
        // Fragments are created here, after the static color fields are set only later in
        // onCreateOptionsMenu, so their views take whatever color is stored when each view is
        // built.
        listOfFragments.addFragment(DrivelineFragment.newInstance());
        listOfFragments.addFragment(ColorPickerFragment.newInstance());
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), listOfFragments);
        viewPager = findViewById(R.id.viewPagerContainer);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Settings loading and the first server requests happen here rather than in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tabbed, menu);
        //Load stored settings
        settings = new ConfigStore();
        settings.load(this);

        // The stored color is applied before updateColors, so colorName is set before any message
        // is sent.
        setColorNumber(settings.getColor());
        //Set the proper color Here
        pagerAdapter.updateColors(settings.getColor());

        // Labels and features are fetched in that order; either reply may arrive first and each
        // has its own handler.
        requestColorLabels();
        requestFeatures();

        return true;
    }

    /**
     * Tag dispatch reaches the activity through this method because of the SINGLE_TOP pending
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        System.out.println("OnNewIntent was just called");
        // Replaces the stored intent so later getIntent calls see the tag intent rather than the
        // launch one.
        setIntent(intent);
        handleNfcIntent(intent);
    }

    /**
     * Settings and help are opened with super's return value. Any other item returns false,
     * leaving it to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("triggeredFrom", TriggerSource.MENU_CLICK.toString());
            startActivity(intent);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_help) {
            intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return super.onOptionsItemSelected(item);
        }
        // Unrecognized menu items are reported as not handled.
        return false;
    }

    @Override
    public void onPause(){

       Log.e("dispatch", "PAUSED ==============================");
        super.onPause();
        // Stops the poll when the whole activity leaves the foreground, in addition to the
        // page-level stops.
        stopPolling ();

    }

    @Override
    public void onResume( ) {
        Log.e("dispatch", "RESUMED ==============================");
        super.onResume( );
    }

    /**
     * Set in onCreate and used by updateColors callers and handleFeaturesResponse to add the NFC
     * page.
     */
    private SectionsPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Returns the live list itself, so the NFC page's adapter and click handler see every later
     * insert.
     */
    public ArrayList<StatusRecord> getScanResults() {
        return scanResults;
    }

    /**
     * Called before each send or start/stop; the matching response handler calls enableButtons to
     * undo it.
     */
    public void disableButtons() {
        Button toggleSwitch = (Button) findViewById(R.id.startButton);
        toggleSwitch.setEnabled(false);

        Button sendFidButton = (Button) findViewById(R.id.sendButton);
        sendFidButton.setEnabled(false);
    }

    /**
     * Driveline control page. Its resume starts the status poll and records position 0; its pause
     * stops the poll.
     */
    public static class DrivelineFragment extends Fragment{
        /**
         * View from the most recent onCreateView; updateColors repaints it directly when the color
         * changes.
         */
        public static View rootView;
        /**
         * Shared by every instance; updateColors sets it so that views created later use the new
         * color.
         */
        public static int colorNumber;

        public static void setColorNumber(int colorNumber){
            DrivelineFragment.colorNumber = colorNumber;
        }

        /**
         * The bundle records the color at creation, but onCreateView reads the static field
         * instead.
         */
        public static DrivelineFragment newInstance(){
            DrivelineFragment driveFrag = new DrivelineFragment();
            Bundle args = new Bundle();
            args.putInt("color_number", colorNumber);
            driveFrag.setArguments(args);
            return driveFrag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tabbed, container, false);
            // The background gradient is picked from the static color code when the view is built.
            rootView.setBackground(ContextCompat.getDrawable(getActivity(), GradientDrawables.getGradientResource(colorNumber)));
            this.rootView = rootView;
            return rootView;
        }

        /**
         * Polling runs only while this page is the resumed one.
         */
        @Override
        public void onPause(){
            super.onPause();
            ((TabbedActivity)getActivity()).stopPolling();
        }
        /**
         * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT this runs when the page becomes current: it
         * records page 0, restarts the poll and sets the text color for the background.
         */
        @Override
        public void onResume( ) {
            super.onResume();
            System.out.println("*** On resume ");
            ((TabbedActivity) getActivity()).setCurrentPage(0);
            ((TabbedActivity)getActivity()).startPolling();
            ((TabbedActivity)getActivity()).updateStatusColor();
        }
    }

    /**
     * NFC scanner page, added at position 2 when enabled. It owns the scan list view and turns NFC
     * dispatch on and off with its own visibility.
     */
    public static class NfcScannerFragment extends Fragment{
        public static View rootView;
        public static int colorNumber;

        public static void setColorNumber(int colorNumber){
            NfcScannerFragment.colorNumber = colorNumber;
        }

        public static NfcScannerFragment newInstance(){
            NfcScannerFragment nFrag = new NfcScannerFragment();
            Bundle args = new Bundle();
            args.putInt("color_number", colorNumber);
            nFrag.setArguments(args);
            return nFrag;
        }

        /**
         * Stops the poll like the driveline page, then stops tag dispatch.
         */
        @Override
        public void onPause(){
            super.onPause();
            ((TabbedActivity)getActivity()).stopPolling();
            // Tags reach the activity only while this page shows; onResume enables dispatch again.
            if (((TabbedActivity)getActivity()).nfcAdapter != null) {
                ((TabbedActivity)getActivity()).nfcAdapter.disableForegroundDispatch(getActivity());
            }
        }

        /**
         * Records position 2 and enables dispatch, which needs the pending intent made in
         * onCreateView. It then sets text colors, refreshes the status line and restarts the poll.
         */
        @Override
        public void onResume( ) {
            super.onResume();
            ((TabbedActivity) getActivity()).setCurrentPage(2);
            ((TabbedActivity) getActivity()).enableNfcDispatch();
            ((TabbedActivity)getActivity()).updateNfcStatusColor();
            ((TabbedActivity)getActivity()).updateStatus(null);
            ((TabbedActivity)getActivity()).startPolling();
        }

        /**
         * Binds the scan list to the activity's shared results, sets up tap-to-retract and
         * prepares NFC before the page resumes.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View rootView = inflater.inflate(R.layout.activity_nfc_scanner, container, false);
            // The same list the activity inserts into, so taps index the records shown on screen.
            final ArrayList<StatusRecord> showResults = ((TabbedActivity)getActivity()).getScanResults();

            //Pull forward from the class holding state
            ListView nfcScannedListView = (ListView) rootView.findViewById(R.id.nfcScannedListView);
            // Stores the adapter on the activity so its handlers can call notifyDataSetChanged on
            // it.
            NfcListAdapter nfcListAdapter = ((TabbedActivity)getActivity()).nfcListAdapter = new NfcListAdapter(getActivity(), R.layout.nfc_list_item_layout, showResults);
            nfcScannedListView.setAdapter(nfcListAdapter);

            // A tap always updates selectedIndex, even for records that cannot be retracted, so a
            // later retract reply updates that position.
            nfcScannedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((TabbedActivity)getActivity()).selectedIndex = position;
                    System.out.println("Item selected to retract: " + showResults.get(position).getLabel() + ", " + showResults.get(position).getColorCode());
                    System.out.println(showResults.get(position).getStatus());
                    // Only records whose status text reads "Sent" in any case open the retract
                    // dialog; FAILED, ERROR and RETRACTED records do not.
                    if(showResults.get(position).getStatus().toString().equalsIgnoreCase("Sent")) {
                        System.out.println("Item is marked Sent");
                        ((TabbedActivity)getActivity()).showNfcRetractDialog(showResults.get(position).getLabel(),
                                showResults.get(position).getColorCode());
                    }
                }
            });


            //NFC adapter handler, call the method if the Nfc Fragment is initialized (Instant Show)
            ((TabbedActivity)getActivity()).createNfcAdapter();
            //Dynamically set the color
            rootView.setBackground(ContextCompat.getDrawable(getActivity(), GradientDrawables.getGradientResource(colorNumber)));
            this.rootView = rootView;
            return rootView;
        }
    }

    //Render View For Color Picker
    public static class ColorPickerFragment extends Fragment{
        /**
         * Static like the other pages', so updateColors can set it before or after the view
         * exists.
         */
        public static int colorNumber;
        public static View rootView;

        public static void setColorNumber(int colorNumber){
            ColorPickerFragment.colorNumber = colorNumber;
        }

        /**
         * Builds the picker page; the color buttons call setColor and cancelColor through the
         * layout.
         */
        public static ColorPickerFragment newInstance(){
            ColorPickerFragment cFrag = new ColorPickerFragment();
            Bundle args = new Bundle();
            args.putInt("color_number", colorNumber);
            cFrag.setArguments(args);
            return cFrag;
        }

        /**
         * Picker pages do not call setCurrentPage, so after a color choice the pager goes back to
         * the page shown before the picker.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View rootView = inflater.inflate(R.layout.color_picker, container, false);
            //Dynamically set the color
            rootView.setBackground(ContextCompat.getDrawable(getActivity(), GradientDrawables.getGradientResource(colorNumber)));
            this.rootView = rootView;
            return rootView;
        }
    }

    //Setup page navigator
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Backing list whose order fixes positions: 0 driveline, 1 picker, 2 NFC when added.
         */
        FragmentList fragments;

        public SectionsPagerAdapter(FragmentManager fm, FragmentList listOfFragments) {
            // With this behavior only the visible page is resumed, which is what ties polling and
            // NFC dispatch to the page on screen.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = listOfFragments;
        }

        @Override
        public int getCount() {
            return fragments.getFragments().size();
        }

        /**
         * notifyDataSetChanged makes the pager pick up the new count so the added page becomes
         * swipeable.
         */
        public void addFragment(Fragment frag){
            fragments.addFragment(frag);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.getFragments().get(position) ;
        }

        /**
         * Sets each page's static color, then repaints the views that exist, matched by position
         * to each page's static rootView.
         */
        public void updateColors(int colorNumber){
            //Needs to set the static color number for each class within the fragments object
            //Setting the number only requires the "position" in pager adapter, since those positions are static
            DrivelineFragment.setColorNumber(colorNumber);
            // Set for every page type, including NFC when it is not added, so a later NFC page
            // starts with the current color.
            ColorPickerFragment.setColorNumber(colorNumber);
            NfcScannerFragment.setColorNumber(colorNumber);
            //Update Based On List Position
            Drawable background = ContextCompat.getDrawable(TabbedActivity.this, GradientDrawables.getGradientResource(colorNumber));
            // Only positions that exist in the list are repainted, so with two pages the NFC view
            // is not touched.
            int numOfFragments  = fragments.getFragments().size();

            View rootView;

            for(int i=0; i<numOfFragments; i++){
                switch(i){
                    case 0: rootView = DrivelineFragment.rootView;
                                 break;
                    case 1: rootView = ColorPickerFragment.rootView;
                                 break;
                    case 2: rootView = NfcScannerFragment.rootView;
                                 break;
                    // Positions beyond 2 have no static view to repaint.
                    default: continue;
                }
                // Reuses one Drawable for all repainted views.
                rootView.setBackground(background);
            }
        }
    }

    /**
     * Requests the color button labels; handleColorLabelsResponse applies them.
     */
    public void requestColorLabels() {

        // As in the other request senders, a missing network shows the lost-connection text but
        // the request still runs.
        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }

        currentTask = new ColorLabelsTask(TabbedActivity.this);
        currentTask.execute("COLOR_LABEL_MSG");

    }

    //Color Selector
    public void setColor(View v) {
        // Maps the pressed button to its color code using the same numbers as colorNameFor; an
        // unknown button falls to White (10).
        selectedView = v;
        Intent data = new Intent();
        // setColorNumber updates both colorNumber and colorName for each known button.
        switch(((Button) v).getId()) {
            case R.id.redButton:
                colorNumber = 0;
                setColorNumber(colorNumber);
                break;
            case R.id.blueButton:
                colorNumber = 2;
                setColorNumber(colorNumber);
                break;
            case R.id.yellowButton:
                colorNumber= 3;
                setColorNumber(colorNumber);
                break;
            case R.id.greenButton:
                colorNumber = 1;
                setColorNumber(colorNumber);
                break;
            case R.id.orangeButton:
                colorNumber = 5;
                setColorNumber(colorNumber);
                break;
            case R.id.purpleButton:
                colorNumber = 6;
                setColorNumber(colorNumber);
                break;
            case R.id.aquaButton:
                colorNumber = 7;
                setColorNumber(colorNumber);
                break;
            case R.id.greyButton:
                colorNumber = 4;
                setColorNumber(colorNumber);
                break;
            case R.id.brownButton:
                colorNumber = 8;
                setColorNumber(colorNumber);
                break;

            // This branch sets the two fields directly, which gives the same result as
            // colorNameFor(10).
            default :
                colorNumber = 10;
                colorName = "White";
        }

        // From here the chosen code is returned as an activity result, applied to the pages,
        // saved, and the pager is moved back.
        Log.w("Dispatch", "in set color in tabbed activity, color name = " + colorName);

        //Pass message to Intent
        data.putExtra("newColor", colorNumber);
        // The result carries both code and name under "newColor" and "colorName".
        data.putExtra("colorName", colorName);
        setResult(RESULT_OK, data);

        //Change colors on open fragments here...
        pagerAdapter.updateColors(colorNumber);

        //Persist selection for future app use
        this.settings = new ConfigStore();
        // The code is saved through a new store, so the choice is used the next time
        // onCreateOptionsMenu loads settings.
        settings.setColor(colorNumber);
        settings.saveColor(this.getBaseContext());

        //Since Only Update the Color for the Driving fragment, set the current page back to this page item
        viewPager.setCurrentItem(getCurrentPage());

    }

    /**
     * The monitor is fetched again before posting; the first poll runs about 100 ms later.
     * stopPolling cancels it.
     */
    public void startPolling () {
        poller = ConnectionMonitor.getInstance(this);
        // Posts the monitor's own task on its own handler, so stopPolling can remove the same
        // pair.
        poller.handler.postDelayed(poller.timerTask, 100);
    }

    //Driveline Functions
    // Start / Stop Driveline Button
    public void startStopButtonPressed(View v) {
        // The choice between start and stop is made from driveStatus in startStopDriveline.
        startStopDriveline();
    }

    // Send Button Pushed
    public void sendPressed(View v) {
        // Unlike sendFid, this returns early with no network, so the field is neither sent nor
        // cleared.
        if(!isNetworkAvailable())
        {
            showConnectionLost();
            return;
        }

        EditText vidEditText = (EditText) findViewById(R.id.vidEdittext);
        soundPlayer.play(R.raw.short_beep);
        soundPlayer.release(this);
        // An empty field sends nothing, but the field is cleared either way.
        String fidToSend = vidEditText.getText().toString();
        if (!fidToSend.isEmpty()) {
            sendFid(fidToSend);
        }
        vidEditText.setText("");
    }


    /**
     * Recovers the FID shown after "Received: " in the message field and asks before retracting
     * it.
     */
    public void retractPressed(View v) {
        Log.w("Dispatch", "In retractPressed");
        if(!isNetworkAvailable())
        {
            showConnectionLost();
            return;
        }

        TextView receivedText = (TextView) findViewById(R.id.receivedText);
        String receivedString = receivedText.getText().toString();
        String fidForRetract = null;
        // "Received: " is 10 characters, so substring(10) drops them when the text starts with
        // that prefix; for example "Received: 12345" gives "12345".
        if(receivedString.contains("Received: ")) {
            fidForRetract = receivedString.substring(10);
        }

        if(fidForRetract != null && !fidForRetract.isEmpty()) {
            showRetractDialog(fidForRetract);
        }
    }

    /**
     * Asks the server for the driveline status; handleQueryResponse processes the reply.
     */
    public void queryStatus() {

        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }
        // The task class handles sending; a null result reaches handleQueryResponse, where it is
        // only logged.
        currentTask = new StatusTask(TabbedActivity.this);
        currentTask.execute("QUERY_MSG");
    }

    // Fetch driveline Features
    public void requestFeatures() {

        // As in the other request senders, the fetch runs even after the lost-connection text is
        // shown.
        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }
        // The reply may add the NFC page through handleFeaturesResponse.
        currentTask = new FeaturesTask(TabbedActivity.this);
        currentTask.execute("CHECK_FEATURES_MSG");

    }

    /**
     * Sets the status line and both message fields; the next good status body changes
     * "Reconnecting..." to "Ready...".
     */
    public void showConnectionLost() {
        updateStatus("Lost Connection");
        showMessage("Reconnecting...");
    }

    // Start Stop Driveline
    public void startStopDriveline() {

        // The task is created even without a network; the dialog still decides whether it runs.
        if(!isNetworkAvailable())
        {
            showConnectionLost();
        }
        currentTask = new DriveLinePathTask(TabbedActivity.this);

        // Queuing or stopped offers start, started offers stop; any other driveStatus creates the
        // task and shows no dialog.
        if(driveStatus == 0 || driveStatus == 1) // Queued or Stopped
        {
            showStartDialog(currentTask);
        }
        else if(driveStatus == 2) // Started
        {
            showStopDialog(currentTask);
        }
    }

    /**
     * Picks text color on the NFC page for the background gradient's color code.
     */
    public void updateNfcStatusColor(){

        // Codes 0, 1, 2, 4, 6 and 8 (Red, Green, Blue, Grey, Purple, Brown) get white text; 3, 5,
        // 7 and every other code, including 10, get off-black.
        if(colorNumber == 0 || colorNumber == 1 || colorNumber == 2 || colorNumber == 6 ||
                colorNumber == 8  || colorNumber == 4)  {

            ((TextView) findViewById(R.id.nfcDrivelineStatus)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.nfc_DrivelineTime)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.nfcReceivedText)).setTextColor(getResources().getColor(R.color.white));
        }

        else
        {
            ((TextView) findViewById(R.id.nfcDrivelineStatus)).setTextColor(getResources().getColor(R.color.offBlack));
            ((TextView) findViewById(R.id.nfc_DrivelineTime)).setTextColor(getResources().getColor(R.color.offBlack));
            ((TextView) findViewById(R.id.nfcReceivedText)).setTextColor(getResources().getColor(R.color.offBlack));
        }

    }

    /**
     * Same rule as updateNfcStatusColor, applied to the driveline page's status, time and message
     * fields.
     */
    public void updateStatusColor() {

        // For example, Yellow (3) gives off-black text and Purple (6) gives white.
        if(colorNumber == 0 || colorNumber == 1 || colorNumber == 2 || colorNumber == 6 ||
                colorNumber == 8  || colorNumber == 4)  {

            ((TextView) findViewById(R.id.drivelineStatus)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.drivelineTimeXXXX)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.receivedText)).setTextColor(getResources().getColor(R.color.white));
        }

        else
        {
            ((TextView) findViewById(R.id.drivelineStatus)).setTextColor(getResources().getColor(R.color.offBlack));
            ((TextView) findViewById(R.id.drivelineTimeXXXX)).setTextColor(getResources().getColor(R.color.offBlack));
            ((TextView) findViewById(R.id.receivedText)).setTextColor(getResources().getColor(R.color.offBlack));
        }
    }

}
