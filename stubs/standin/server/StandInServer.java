/*
 * Stand-in for the device-management server behind de.lorvovio.action.UNI_BOXTOSERVER_MSG (it
 * commands the boxes; not rebuilt here). The start harness and the tests register it; it keeps its
 * own rooms, boxcodes, passwords, patients and housemaid status numbers and answers from them.
 */
package standin.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives what the box sends to the server and answers as the server would. While offline it
 * answers nothing, so the screens run into their timeouts. Every received intent is kept.
 */
public class StandInServer extends BroadcastReceiver {

    private static final String TAG = "StandInServer";

    public static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
    private static final String UNI_SERVERTOBOX_MSG = "de.lorvovio.action.UNI_SERVERTOBOX_MSG";
    private static final String SAVE_ROOM_DETAILS = "de.lorvovio.action.SAVE_ROOM_DETAILS";
    private static final String PATIENT_LOGIN_REQUEST = "de.lorvovio.action.PATIENT_LOGIN_REQUEST";
    private static final String PATIENT_LOGOUT = "de.lorvovio.action.PATIENT_LOGOUT";

    private static class Patient {
        String room, caseId, givenName, familyName;
        long birthDate, caseBegin;
        boolean onRoom;
    }

    private final Context context;
    private final List<Intent> received = new ArrayList<>();
    private boolean online = true;
    private boolean boxOnline = true;
    private String server = "standin-server";
    private String adminPw, admissionPw, dischargePw;
    private final List<String> rooms = new ArrayList<>();
    // the server's record of this box, and what the box holds itself
    private String boxcode = "", room = "", localBoxcode = "", localRoom = "";
    private final List<Patient> patients = new ArrayList<>();
    private final Set<Integer> houseMaidStatusNrs = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6));

    private StandInServer(Context context) {
        this.context = context;
    }

    /**
     * Registers a new server on the application context for what the box sends it.
     */
    public static StandInServer register(Context context) {
        Context app = context.getApplicationContext();
        StandInServer server = new StandInServer(app);
        IntentFilter filter = new IntentFilter(UNI_BOXTOSERVER_MSG);
        filter.addAction(SAVE_ROOM_DETAILS);
        app.registerReceiver(server, filter);
        return server;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setBoxOnline(boolean boxOnline) {
        this.boxOnline = boxOnline;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPasswords(String admin, String admission, String discharge) {
        adminPw = admin;
        admissionPw = admission;
        dischargePw = discharge;
    }

    public void setRooms(String... rooms) {
        this.rooms.clear();
        this.rooms.addAll(Arrays.asList(rooms));
    }

    /**
     * The boxcode and room the server has for this box.
     */
    public void setBoxcode(String boxcode, String room) {
        this.boxcode = boxcode;
        this.room = room;
    }

    /**
     * The boxcode and room the box holds itself.
     */
    public void setLocalBoxcode(String boxcode, String room) {
        localBoxcode = boxcode;
        localRoom = room;
    }

    public void addPatient(String room, String caseId, String givenName, String familyName, long birthDate,
            long caseBegin) {
        Patient p = new Patient();
        p.room = room;
        p.caseId = caseId;
        p.givenName = givenName;
        p.familyName = familyName;
        p.birthDate = birthDate;
        p.caseBegin = caseBegin;
        patients.add(p);
    }

    public void setHouseMaidStatusNumbers(Integer... nrs) {
        houseMaidStatusNrs.clear();
        houseMaidStatusNrs.addAll(Arrays.asList(nrs));
    }

    /**
     * @return the last received intent with this action or extra, null when none
     */
    public Intent received(String actionOrExtra) {
        for (int i = received.size() - 1; i >= 0; i--) {
            Intent intent = received.get(i);
            if (actionOrExtra.equals(intent.getAction()) || intent.hasExtra(actionOrExtra)) {
                return intent;
            }
        }
        return null;
    }

    public List<Intent> getReceived() {
        return received;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        received.add(intent);
        Log.i(TAG, "received " + intent + " " + intent.getExtras());
        if (!online) {
            return;
        }
        if (SAVE_ROOM_DETAILS.equals(intent.getAction())) {
            saveRoomDetails(intent.getStringExtra("room"), intent.getStringExtra("boxcode"));
        } else if (intent.hasExtra("REQUEST_BOX_ONLINE")) {
            Intent answer = new Intent("de.lorvovio.action.STATUS_BOX_ONLINE");
            answer.putExtra("isBoxOnline", boxOnline);
            answer.putExtra("server", server);
            if (intent.getBooleanExtra("WITHADMINPW", false)) {
                answer.putExtra("ADMINPW", adminPw);
                answer.putExtra("ADMISSIONPW", admissionPw);
                answer.putExtra("DISCHARGEPW", dischargePw);
            }
            send(answer);
        } else if (intent.hasExtra("REQUEST_BOXCODE")) {
            send(boxcodeAnswer(false, localBoxcode, localRoom));
            Intent answer = boxcodeAnswer(true, boxcode, room);
            answer.putExtra("roomNrs", rooms.toArray(new String[0]));
            send(answer);
        } else if (intent.hasExtra("GET_ROOM_PATIENTS")) {
            sendRoomPatients();
        } else if (intent.hasExtra(PATIENT_LOGIN_REQUEST)) {
            String urid = intent.getStringExtra("urid");
            for (Patient p : patients) {
                if (p.caseId.equals(urid)) {
                    p.onRoom = true;
                }
            }
            send(new Intent("de.lorvovio.action.PATIENT_LOGIN_REQUEST_RESPONSE"));
        } else if (intent.hasExtra(PATIENT_LOGOUT)) {
            for (Patient p : patients) {
                if (p.room.equals(room)) {
                    p.onRoom = false;
                }
            }
        } else if (intent.hasExtra("SAVE_HOUSE_MAID_STATUS")) {
            Intent answer = new Intent(UNI_SERVERTOBOX_MSG);
            answer.putExtra("SAVE_HOUSE_MAID_STATUS_RESPONSE", "");
            answer.putExtra("saveResult",
                    houseMaidStatusNrs.contains(intent.getIntExtra("houseMaidStatusNr", 0)) ? 1 : 2);
            send(answer);
        }
    }

    /**
     * saveResult 5 for an empty boxcode, 2 for an unknown room, else 1 with box and server updated.
     */
    private void saveRoomDetails(String newRoom, String newBoxcode) {
        int result;
        if (newBoxcode == null || newBoxcode.isEmpty()) {
            result = 5;
        } else if (!rooms.contains(newRoom)) {
            result = 2;
        } else {
            setBoxcode(newBoxcode, newRoom);
            setLocalBoxcode(newBoxcode, newRoom);
            result = 1;
        }
        Intent answer = new Intent("de.lorvovio.action.SAVE_ROOM_DETAILS_RESPONSE");
        answer.putExtra("saveResult", result);
        send(answer);
    }

    private Intent boxcodeAnswer(boolean fromServer, String code, String roomNumber) {
        Intent answer = new Intent("de.lorvovio.action.RESPONSE_BOXCODE");
        answer.putExtra("fromServer", fromServer);
        answer.putExtra("boxcode", code);
        answer.putExtra("roomNumber", roomNumber);
        return answer;
    }

    private void sendRoomPatients() {
        Intent answer = new Intent("de.lorvovio.GET_ROOM_PATIENTS_RESPONSE");
        int i = 0;
        for (Patient p : patients) {
            if (p.room.equals(room)) {
                answer.putExtra("caseId" + i, p.caseId);
                answer.putExtra("givenName" + i, p.givenName);
                answer.putExtra("familyName" + i, p.familyName);
                answer.putExtra("birthDate" + i, p.birthDate);
                answer.putExtra("caseBegin" + i, p.caseBegin);
                answer.putExtra("isOnRoom" + i, p.onRoom);
                i++;
            }
        }
        answer.putExtra("patients", i);
        send(answer);
    }

    private void send(Intent answer) {
        context.sendBroadcast(answer);
    }
}
