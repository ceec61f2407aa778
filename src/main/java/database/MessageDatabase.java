/*
 * A singleton kept per service. It keeps a most-recent-first list of numbers in memory, loaded
 * from and saved to a private file by Java serialization. It also turns group events into
 * DataHelper changes, system messages and notifications. loadCache replaces the list from the
 * file, addRecentNumber marks the list changed, and flush writes only when it has changed. The
 * recent-number methods are synchronized on the instance; the group methods go through DataHelper
 * without a lock.
 */
package database;

import android.content.Context;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.Logger;

public final class MessageDatabase {
    private static final String RECENT_FILE = "LAST_CONTACT.txt";
    private static MessageDatabase instance;

    private final DialerService service;
    private final ArrayList<String> recentNumbers = new ArrayList<>();
    /**
     * Set by addRecentNumber and cleared only after a successful write, so a failed write leaves
     * it set and the next flush tries again.
     */
    private boolean recentChanged;

    private MessageDatabase(DialerService service) {
        this.service = service;
    }

    public static synchronized MessageDatabase getInstance(DialerService service) {
        if (instance == null) {
            // Only the first service ever passed is kept; later arguments are ignored.
            instance = new MessageDatabase(service);
        }
        return instance;
    }

    public void initialize() {
        // It only makes sure DataHelper's instance exists for this service; the returned instance
        // is not used.
        DataHelper.getInstance(service);
    }

    @SuppressWarnings("unchecked")
    public synchronized void loadCache() {
        try (ObjectInputStream in = new ObjectInputStream(service.openFileInput(RECENT_FILE))) {
            // The list is cleared only after the file opens, so a missing file keeps the current
            // list. A file that opens but fails in readObject or the cast leaves the list empty.
            recentNumbers.clear();
            recentNumbers.addAll((List<String>) in.readObject());
        } catch (Exception e) {
            Logger.debug("no recent numbers: %s", e);
        }
    }

    public synchronized void addRecentNumber(String number) {
        // Moving an existing number to the front keeps each number once: adding b to [a, b, c]
        // gives [b, a, c]. The list has no size bound.
        recentNumbers.remove(number);
        recentNumbers.add(0, number);
        recentChanged = true;
    }

    public synchronized void flush() {
        if (!recentChanged) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(service.openFileOutput(RECENT_FILE, Context.MODE_PRIVATE))) {
            out.writeObject(new ArrayList<>(recentNumbers));
            recentChanged = false;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // a group this user joined (status 1) or left (status 0)
    public void setGroupStatus(String groupId, int status, String groupName) {
        DataHelper data = DataHelper.getInstance(service);
        // Leaving deletes the group. Joining an unknown group adds it. Joining a known group
        // rewrites its name and its member list, read back from DataHelper and joined with ';', or
        // an empty string when none is stored.
        if (status == 0) {
            data.deleteGroup(groupId);
        } else if (!data.groupExists(groupId)) {
            data.addGroup(groupId, groupName, "", 0);
        } else {
            String[] members = data.getGroupMembers(groupId);
            data.updateGroup(groupId, groupName, members == null ? "" : TextUtils.join(";", members), 0, 1);
        }
    }

    // type is the status code of the change (DialerService.getStatusText 10-20, 0 for the group's info)
    public void updateGroupInfo(String nameOrMember, String changedBy, String groupId, int type, int toSelf) {
        DataHelper data = DataHelper.getInstance(service);
        // Codes 0, 13 and 14 rename the group. Codes 10, 12 and 15 add nameOrMember as a member.
        // Codes 16 to 20 remove it. Any other code changes nothing here, but can still yield a
        // message and a notice below.
        switch (type) {
            case 0:
            case 13:
            case 14:
                data.renameGroup(groupId, nameOrMember);
                break;
            case 10:
            case 12:
            case 15:
                setMember(data, groupId, nameOrMember, true);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                setMember(data, groupId, nameOrMember, false);
                break;
            default:
                break;
        }
        String text = service.getStatusText(type);
        // An empty status text means no system message. The format gets the display name of the
        // one who made the change first, then the display name of the subject.
        if (!text.isEmpty()) {
            data.insertSystemMessage(changedBy, groupId, String.format(text, nameOf(changedBy), nameOf(nameOrMember)));
        }
        // a change made by another member is also told in a notification
        int notice = type == 12 ? 23 : type == 16 ? 24 : type == 18 ? 25 : type == 20 ? 26 : type == 10 || type == 14 ? type : 0;
        if (notice != 0) {
            String by = nameOf(changedBy);
            // For notices 24 and 25 the second argument is the stored group name. For 14 it is the
            // raw new name, since nameOrMember is then a group name and not a number. Otherwise it
            // is the member's display name.
            String what = notice == 24 || notice == 25 ? data.getGroupName(groupId) : notice == 14 ? nameOrMember : nameOf(nameOrMember);
            service.notifyGroupEvent(by, String.format(service.getStatusText(notice), by, what));
        }
    }

    private static void setMember(DataHelper data, String groupId, String member, boolean add) {
        String[] current = data.getGroupMembers(groupId);
        ArrayList<String> members = new ArrayList<>();
        if (current != null) {
            members.addAll(Arrays.asList(current));
        }
        // An empty stored list can split to a lone "", which is dropped. Removing the member first
        // stops it appearing twice when it is added again.
        members.remove("");
        members.remove(member);
        if (add) {
            members.add(member);
        }
        // The full new list goes over joined with ';': a stored "a;b" plus member c gives "a;b;c".
        data.addGroupMember(groupId, TextUtils.join(";", members));
    }

    private String nameOf(String number) {
        // Falls back to the raw number when the contacts have no name for it.
        String name = ContactHelper.getContactName(service, number);
        return name != null ? name : number;
    }
}
