package pmsj.work.items;

import java.util.Hashtable;
import java.util.Vector;

import core.util.Pair;
import game.work.main.PacketBuilder;

/**
 * The local player's team and the applications to join it (static). Requests go out under opcode
 * 1023 with a sub-code.
 */
public final class ItemPicker {
    /** A team holds at most this many roles. */
    public static final int MAX_MEMBERS = 5;
    /** Sub-codes of 1023 sent from here: create a team, invite a role, leave, accept an invitation. */
    private static final short CREATE = 1, INVITE = 2, LEAVE = 3, ACCEPT = 4;
    /** Where a member row keeps the role id ([0] name, [2] max HP, [3] HP, [5] level, [6] MP, [7] max MP). */
    private static final int MEMBER_ID = 1;

    /** Member rows (Pair[]), the leader first. */
    public static Vector teamMembers = new Vector();
    /** Application rows (Pair[]: [0] id, [1] name, [2] level, [3] sect). */
    public static Vector applicants = new Vector();
    /** Ids (Integer) of the leaders whose invitations wait for an answer. */
    public static Vector invitations = new Vector();
    public static boolean autoJoin, autoReject, autoInvite;
    /** Roles already invited by auto-invite, so each is asked once. */
    private static final Hashtable invited = new Hashtable();

    public static int getMemberId(Pair[] member) {
        return member[MEMBER_ID].intValue();
    }

    /** The leader's id; 0 without a team. */
    public static int getLeaderId() {
        return teamMembers.size() > 0 ? getMemberId((Pair[])teamMembers.elementAt(0)) : 0;
    }

    /** The member row of a role, or null when the role is not in the team. */
    public static Pair[] getAttributes(int roleId) {
        for (int i = 0; i < teamMembers.size(); ++i) {
            Pair[] member = (Pair[])teamMembers.elementAt(i);
            if (getMemberId(member) == roleId) {
                return member;
            }
        }
        return null;
    }

    public static boolean isMember(int roleId) {
        return getAttributes(roleId) != null;
    }

    public static boolean isFull() {
        return teamMembers.size() >= MAX_MEMBERS;
    }

    public static void createTeam() {
        PacketBuilder.sendShort(1023, CREATE);
    }

    public static void inviteTo(int roleId) {
        PacketBuilder.sendShortAndInt(1023, INVITE, roleId);
    }

    public static void leaveTeam() {
        PacketBuilder.sendShort(1023, LEAVE);
        teamMembers.removeAllElements();
        invited.clear();
    }

    /** Adds the members standing on the map to recipients, each once. */
    public static void collect(Vector recipients) {
        for (int i = 0; i < teamMembers.size(); ++i) {
            MapUtil role = Player.getInstance().findRole(getMemberId((Pair[])teamMembers.elementAt(i)));
            if (role != null && !recipients.contains(role)) {
                recipients.addElement(role);
            }
        }
    }

    /** With auto-join on: accepts the first waiting invitation and drops the others. */
    public static void flushAutoJoin() {
        if (invitations.size() > 0) {
            PacketBuilder.sendShortAndInt(1023, ACCEPT, ((Integer)invitations.elementAt(0)).intValue());
            invitations.removeAllElements();
        }
    }

    /** With auto-invite on: invites every role on the map that is neither a member nor asked before. */
    public static void sendAutoInvites() {
        Vector roles = Player.getInstance().getNearbyPlayers();
        for (int i = 0; i < roles.size(); ++i) {
            Integer roleId = new Integer(((MapUtil)roles.elementAt(i)).getId());
            if (!isMember(roleId.intValue()) && !invited.containsKey(roleId)) {
                invited.put(roleId, roleId);
                inviteTo(roleId.intValue());
            }
        }
    }

    public static void removeApplicant(int roleId) {
        for (int i = applicants.size() - 1; i >= 0; --i) {
            if (((Pair[])applicants.elementAt(i))[0].intValue() == roleId) {
                applicants.removeElementAt(i);
            }
        }
    }
}
