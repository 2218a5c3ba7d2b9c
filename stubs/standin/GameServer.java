// Stand-in for the game's login and map server (not part of the client): it speaks the client's
// wire format on this machine and answers the start path (1504, 5005, 1077, 1051, 1080; 1003, on the
// way back to the login, waits for nothing and gets nothing),
// chat lines (2000-2029), the bag and friends (1009, 1019 pushes; using an item, 1009/4) and the
// mails (1500/12, 13), the role's stats (1039/1), the units of the map (1001/1 pushes), talking
// to an NPC (2027/1), the team (1023/1, 2, 3) and the tasks (1403/6) from world.properties and
// from what the requests carry. Requests it has no answer for get none.
// It also answers the world map and its regions (1010/11, 97), help (1167) and notices (1059),
// 自动补药, 自动挂机 and deleting the role (1010/62, 280, 26), the exit page (1054/8), guest
// accounts (1504, 5005/2) and password recovery (5005/3).
// Tasks and arena: the tasks beyond the list (1403/7, 8, 11, 15, 16, 22, 23, 50, 52), travel to a
// second map (1145), an NPC's talk window and its options (2027/1, 2032), dungeons (1153), the tower
// (1075), challenges (1050), activities (1061), the arena and offering (1095), 斗法道会 (1094) and
// 八强赛 (1519/2).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import core.util.OutPacket;

public class GameServer implements Runnable {
    private final Properties world = new Properties();
    private final ServerSocket socket;
    private final List<String> log = new ArrayList<String>();

    public GameServer(int port, String dataFile) throws IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
        world.load(in);
        in.close();
        socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Every request received so far, as "opcode [values]". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(log);
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread session = new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, "stand-in session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame));
                int opcode = body.readUnsignedShort();
                List<Object> values = new ArrayList<Object>();
                while (body.available() > 0) {
                    values.add(readValue(body));
                }
                synchronized (this) {
                    log.add(opcode + " " + values);
                }
                System.out.println("stand-in server: " + opcode + " " + values);
                for (OutPacket reply : answer(opcode, values)) {
                    out.write(reply.toBytes());
                }
                out.flush();
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
        case OutPacket.TAG_BYTE:
            return Byte.valueOf(in.readByte());
        case OutPacket.TAG_SHORT:
            return Short.valueOf(in.readShort());
        case OutPacket.TAG_INT:
            return Integer.valueOf(in.readInt());
        case OutPacket.TAG_STRING:
            return in.readUTF();
        default:
            throw new IOException("unknown value tag " + tag);
        }
    }

    private synchronized List<OutPacket> answer(int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        OutPacket p = new OutPacket(opcode);
        List<OutPacket> pet = opcode == 1130 || opcode == 1128 || opcode == 1103 || opcode == 1134 || opcode == 1506 ? petRequest(opcode, v) : replies;
        if (!pet.isEmpty()) {
            return pet;
        }
        switch (opcode) {
        case 1504:
            p.writeByte(0);
            guestAccount(p);
            break;
        case 5005:
            accountRequest(p, v);
            break;
        case 1077: {
            String account = (String) v.get(3);
            if (!checkPassword(account, (String) v.get(4))) {
                p.writeByte(1);
                p.writeString("账号或密码错误");
                break;
            }
            p.writeByte(0);
            p.writeByte(0);
            List<String[]> servers = records("server.");
            writeRows(p, servers, "ssii");
            break;
        }
        case 1051:
            if (!checkPassword((String) v.get(0), (String) v.get(1))) {
                p.writeByte(1);
                p.writeString("账号或密码错误");
                break;
            }
            world.setProperty("session.account", (String) v.get(0));
            roleList(p);
            break;
        case 1080:
            return roleRequest(p, v);
        case 1009:
            if (wornGear(((Short) v.get(0)).intValue(), v, replies)) {
                return replies;
            }
            if (((Short) v.get(0)).intValue() == 81) {
                return gift(((Integer) v.get(1)).intValue(), String.valueOf(v.get(2)));
            }
            if (bagAction(replies, v)) {
                return replies;
            }
            if (((Short) v.get(0)).intValue() != 4 || !useItem(((Integer) v.get(1)).intValue())) {
                return replies;
            }
            replies.add(bag());
            return replies;
        case 1303:
            viewRole(p, v);
            break;
        case 1087:
            titles(p, ((Byte) v.get(0)).intValue(), ((Integer) v.get(1)).intValue());
            break;
        case 1039:
            if (((Byte) v.get(0)).intValue() == 2) {
                divinePower(p, ((Integer) v.get(1)).intValue());
                break;
            }
            if (((Byte) v.get(0)).intValue() != 1) {
                return replies;
            }
            stats(p);
            replies.add(p);
            replies.add(divinePower(new OutPacket(1039), Integer.parseInt(world.getProperty("session.role"))));
            replies.add(statusEffects());
            return replies;
        case 1128:
            return rolePoints(v);
        case 1129:
            return levelUp(v);
        case 1103:
            if (!skillText(p, v)) {
                return replies;
            }
            break;
        case 1031:
            if (!useSkill(p, v)) {
                return replies;
            }
            break;
        case 1094:
            if (!arenaSlots(p, v) && !duel(p, v)) {
                return replies;
            }
            break;
        case 1071:
            return spirit(p, v);
        case 1081:
            return reputation(p, v);
        case 1073:
            return achievements(p, v);
        case 1093:
            return pavilion(p, v);
        case 1065:
            if (!cancelStatus(p, v)) {
                return replies;
            }
            break;
        case 1023:
            if (!team(p, v)) {
                return teamMore(p, v);
            }
            if (((Short) v.get(0)).intValue() == 1 || ((Short) v.get(0)).intValue() == 7) {
                replies.add(p);
                replies.add(applicants());
                return replies;
            }
            break;
        case 1090:
            if (!helper(p, v)) {
                return replies;
            }
            break;
        case 1019:
            return friendRequest(p, v);
        case 1089:
            if (((Byte) v.get(0)).intValue() != 2) {
                return replies;
            }
            p.writeByte(2);
            p.writeInt(((Integer) v.get(1)).intValue());
            break;
        case 1082:
            if (!mentor(p, v)) {
                return replies;
            }
            break;
        case 1107:
        case 1136:
        case 1137:
            return guild(opcode, p, v);
        case 1731:
            return stall(v);
        case 1403:
            return taskRequest(p, v);
        case 1145:
            replies = travel(p, ((Integer) v.get(1)).intValue(), ((Byte) v.get(2)).intValue(), ((Byte) v.get(3)).intValue());
            if (v.size() > 4 && !replies.contains(p)) { // the target is talked to on arrival, as 2027/1
                replies.addAll(talk(new OutPacket(2027), java.util.Arrays.<Object>asList((byte) 1, v.get(4))));
            }
            return replies;
        case 2027:
            return talk(p, v);
        case 1153:
            return dungeon(p, v);
        case 1061:
            activities(p, v);
            break;
        case 1095:
            if (!arena(p, v, replies)) {
                return replies;
            }
            break;
        case 1519:
            p.writeByte(2);
            List<String[]> teams = records("bracket.");
            writeRows(p, teams, "isii");
            break;
        case 1075:
            return tower(p, ((Byte) v.get(0)).intValue(), v.size() > 1 ? String.valueOf(v.get(1)) : "");
        case 1050:
            challenge(p, ((Byte) v.get(0)).intValue(), ((Integer) v.get(2)).intValue(), v.size() > 3 ? ((Integer) v.get(3)).intValue() : 0);
            break;
        case 2032:
            talkWindow(p, Integer.parseInt(world.getProperty("session.npc", "0")), option(((Byte) v.get(0)).intValue()));
            break;
        case 1067:
            shopMenu(p, ((Byte) v.get(0)).intValue(), ((Integer) v.get(1)).intValue(), ((Integer) v.get(2)).intValue());
            break;
        case 1033:
            if (honourShop(p, v)) {
                break;
            }
            if (((Byte) v.get(1)).intValue() != 7) {
                return replies;
            }
            goods(p, ((Integer) v.get(0)).intValue(), ((Byte) v.get(4)).intValue());
            break;
        case 1100:
            if (((Byte) v.get(0)).intValue() == 0 || ((Byte) v.get(0)).intValue() == 6) {
                return attack(v);
            }
            if (shopAction(replies, v)) {
                return replies;
            }
            if (((Byte) v.get(0)).intValue() == 1) {
                buy(replies, ((Integer) v.get(2)).intValue(), ((Short) v.get(3)).intValue());
            }
            return replies;
        case 1032:
            if (!itemInfo(p, v)) {
                return replies;
            }
            break;
        case 1085:
            warehouse(p, ((Byte) v.get(0)).intValue());
            break;
        case 1084:
            return forge(p, v);
        case 1500: {
            int subop = ((Byte) v.get(0)).intValue();
            if (subop == 12) {
                mailPage(p, ((Byte) v.get(1)).intValue(), ((Byte) v.get(2)).intValue());
            } else if (subop != 13) {
                return mailMore(p, v);
            } else if (!readMail(p, ((Integer) v.get(1)).intValue())) {
                return replies;
            }
            break;
        }
        case 1167:
            help(p, v);
            break;
        case 1059:
            if (!notice(p, v)) {
                return replies;
            }
            break;
        case 1157:
        case 1158:
            return duel(opcode, v);
        case 1056:
        case 1049:
        case 1030:
        case 1509:
            return promptAnswer(opcode, v);
        default:
            List<OutPacket> paid = opcode == 1010 || opcode == 1511 || opcode == 1534 || opcode == 1069 ? recharge(p, opcode, v) : replies;
            if (!paid.isEmpty()) {
                return paid;
            }
            if (opcode == 1010 && ((Short) v.get(0)).intValue() == 51) {
                return channel(p, v);
            }
            if (opcode == 1010 && ((Short) v.get(0)).intValue() == 36) {
                return fightMode(((Integer) v.get(1)).intValue());
            }
            if (opcode == 1010 && systemCommand(p, v)) {
                break;
            }
            if (opcode == 1054 && ((Byte) v.get(0)).intValue() <= 6) {
                if (!blessing(p, v, replies)) {
                    return replies;
                }
                break;
            }
            if (opcode == 1054 && ((Byte) v.get(0)).intValue() == 8) {
                exitPage(p);
                break;
            }
            if (opcode == 2029 && v.get(0) instanceof Byte && ((Byte) v.get(0)).intValue() == 1) {
                p.writeByte(1); // the fight begins
                p.writeInt(((Integer) v.get(1)).intValue());
                replies.add(p);
                replies.addAll(prompt(((Integer) v.get(1)).intValue()));
                return replies;
            }
            if (opcode < 2000 || opcode > 2029 || v.isEmpty() || !(v.get(0) instanceof String)) {
                return replies; // not a chat line, e.g. a fight request 2029 {Byte 1, Int id}
            }
            // a chat line {text, target, sender} goes back on its channel as {text, sender, target}
            p.writeString((String) v.get(0));
            p.writeString((String) v.get(2));
            p.writeString((String) v.get(1));
            if (((String) v.get(0)).startsWith("/open 104")) {
                replies.add(expired());
            }
            if (opcode == 2001 && world.getProperty("answer." + v.get(1)) != null) {
                OutPacket answer = new OutPacket(2001); // the whispered role answers
                answer.writeString(world.getProperty("answer." + v.get(1)));
                answer.writeString((String) v.get(1));
                answer.writeString((String) v.get(2));
                replies.add(answer);
            }
            if (world.getProperty("chatter." + opcode) != null) {
                String[] chatter = world.getProperty("chatter." + opcode).split("\\|");
                OutPacket answer = new OutPacket(opcode); // a role on the channel answers
                answer.writeString(chatter[1]);
                answer.writeString(chatter[0]);
                answer.writeString("");
                replies.add(answer);
            }
            if (opcode != 2029) {
                return replies; // the sender shows its own line, but for the horn's; only a role's answer comes back
            }
        }
        replies.add(p);
        return replies;
    }

    /**
     * The system commands of 1010 {Short sub-op, ..}: 11 the world map {Short 11, Int size of the client's copy}
     * answered {Short 11, Bytes mapworld records} unless the sizes match, then {Short 11}; 97 a region tapped
     * {Short 97, Int mapId} answered {Short 97, Int mapId, Str text}; 62 自动补药 and 280 自动挂机 toggled for the
     * role, {Short sub-op, Byte on 1/0, Str text}; 26 deletes the role, {Short 26, Byte 0 deleted | 1, Str text}.
     */
    private boolean systemCommand(OutPacket p, List<Object> v) {
        int subop = ((Short) v.get(0)).intValue();
        if (subop == 11) {
            byte[] data = worldMap();
            p.writeShort(11);
            if (data.length != ((Integer) v.get(1)).intValue()) {
                p.writeBytes(data);
            }
            return true;
        }
        if (subop == 97) {
            int mapId = ((Integer) v.get(1)).intValue();
            for (String[] r : records("worldmap.")) {
                if (r[0].equals("1") && ("," + r[4] + ",").contains("," + mapId + ",")) {
                    String name = r[5].split("_")[0];
                    p.writeShort(97);
                    p.writeInt(mapId);
                    p.writeString(mapId == Integer.parseInt(world.getProperty("map.id")) ? "你已在" + name : name + "暂未开放传送");
                    return true;
                }
            }
        }
        if (subop == 62 || subop == 280) {
            String key = (subop == 62 ? "autopotion." : "autohang.") + world.getProperty("session.role");
            boolean on = !world.getProperty(key, "0").equals("1");
            world.setProperty(key, on ? "1" : "0");
            p.writeShort(subop);
            p.writeByte(on ? 1 : 0);
            p.writeString((subop == 62 ? "自动补药" : "自动挂机") + (on ? "已开启" : "已关闭"));
            return true;
        }
        if (subop == 26) {
            String account = world.getProperty("session.account");
            List<String[]> roles = records("role." + account + ".");
            boolean found = roles.removeIf(r -> r[0].equals(world.getProperty("session.role")));
            if (found) {
                storeRecords("role." + account + ".", roles);
            }
            p.writeShort(26);
            p.writeByte(found ? 0 : 1);
            p.writeString(found ? "角色已删除" : "没有可删除的角色");
            return true;
        }
        return false;
    }

    /** The exit page (1054/8): {Byte 8, Byte 1 when the role may hang offline (level 10 on), Str text}. */
    private void exitPage(OutPacket p) {
        String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role")));
        boolean canHang = Integer.parseInt(role[3]) >= 10;
        p.writeByte(8);
        p.writeByte(canHang ? 1 : 0);
        p.writeString("确定要退出游戏吗？" + (canHang ? "离线挂机可让" + role[1] + "在离线时继续修炼。" : "十级以后可以离线挂机。"));
    }

    /** The world map in the mapworld format from worldmap.N: (Byte type, Short x, Short y, type 1: Byte frame, Byte count, Int mapId*count, Str text)*. */
    private byte[] worldMap() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (String[] r : records("worldmap.")) {
                out.writeByte(Integer.parseInt(r[0]));
                out.writeShort(Integer.parseInt(r[1]));
                out.writeShort(Integer.parseInt(r[2]));
                if (r[0].equals("1")) {
                    String[] ids = r[4].split(",");
                    out.writeByte(Integer.parseInt(r[3]));
                    out.writeByte(ids.length);
                    for (String id : ids) {
                        out.writeInt(Integer.parseInt(id));
                    }
                    out.writeUTF(r[5]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Help (1167): {Byte 0, Byte page, Byte size} a page of the titles of help.N=title|text, {Byte 1, Short index} one text. */
    private void help(OutPacket p, List<Object> v) {
        List<String[]> help = records("help.");
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        if (subop == 1) {
            int index = ((Short) v.get(1)).intValue();
            p.writeShort(index);
            p.writeString(index < help.size() ? help.get(index)[1] : "");
            return;
        }
        p.writeShort(help.size());
        p.writeByte(((Byte) v.get(1)).intValue());
        writeRows(p, page(help, v.get(1), v.get(2)), "s");
    }

    /** The rows of the page a request asks for by its number and size (Byte or Int values). */
    private static List<String[]> page(List<String[]> rows, Object page, Object size) {
        int from = Math.min(rows.size(), ((Number) page).intValue() * ((Number) size).intValue());
        return rows.subList(from, Math.min(rows.size(), from + ((Number) size).intValue()));
    }

    /**
     * Writes {Byte count, rows}, the fields of each row as types says, a letter a field: b Byte, h Short, i Int, s Str,
     * _ an empty Str in its place, - nothing (the field is skipped).
     */
    private static void writeRows(OutPacket p, List<String[]> rows, String types) {
        p.writeByte(rows.size());
        for (String[] r : rows) {
            for (int i = 0; i < types.length(); i++) {
                char type = types.charAt(i);
                if (type == 's' || type == '_') {
                    p.writeString(type == 's' ? r[i] : "");
                } else if (type == 'b') {
                    p.writeByte(Integer.parseInt(r[i]));
                } else if (type == 'h') {
                    p.writeShort(Integer.parseInt(r[i]));
                } else if (type == 'i') {
                    p.writeInt(Integer.parseInt(r[i]));
                }
            }
        }
    }

    /** A list pushed as opcode {Byte sub-op, Byte count, rows} (writeRows). */
    private static OutPacket listPush(int opcode, int subop, List<String[]> rows, String types) {
        OutPacket p = new OutPacket(opcode);
        p.writeByte(subop);
        writeRows(p, rows, types);
        return p;
    }

    /** Notices (1059): {Byte 0} the list of notice.N=id|title|text, {Byte 1, Int id} one notice's text. */
    private boolean notice(OutPacket p, List<Object> v) {
        List<String[]> notices = records("notice.");
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        if (subop == 0) {
            writeRows(p, notices, "is");
            return true;
        }
        for (String[] n : notices) {
            if (subop == 1 && Integer.parseInt(n[0]) == ((Integer) v.get(1)).intValue()) {
                p.writeInt(Integer.parseInt(n[0]));
                p.writeString(n[2]);
                return true;
            }
        }
        return false;
    }

    /**
     * Sparring (1157/2) and PK (1158/2) {Byte 2, Int me, Int target} with a player of the map, whom
     * the stand-in plays: that player asks back, with 1157 {Byte 1, Int inviter, Int invitee, Byte 1,
     * Str name, Short level, Short sect} (its team of one) or 1158 {Byte 5, Int challenger, Str text}.
     * The answers 1157/5 (accept) and 1157/4 (refuse) {Int inviter, Int invitee} and 1158/6 (accept)
     * {Int me, Int challenger} are kept as duel.ID and told in the banner (1202/3).
     */
    private List<OutPacket> duel(int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String[] other = findUnit(String.valueOf(v.get(subop == 5 || subop == 4 ? 1 : 2)));
        if (other == null || !other[0].equals("1")) {
            return replies;
        }
        OutPacket p = new OutPacket(opcode);
        if (subop == 2 && opcode == 1157) {
            p.writeByte(1);
            p.writeInt(Integer.parseInt(other[1]));
            p.writeInt(((Integer) v.get(1)).intValue());
            p.writeByte(1);
            p.writeString(other[2]);
            p.writeShort(Integer.parseInt(other[5]));
            p.writeShort(Integer.parseInt(world.getProperty("sect." + other[1], "0")));
        } else if (subop == 2) {
            p.writeByte(5);
            p.writeInt(Integer.parseInt(other[1]));
            p.writeString(other[2] + "向你发起PK挑战，是否应战？");
        } else if (subop >= 4 && subop <= 6) {
            String answer = (subop == 4 ? "拒绝了" : "接受了") + other[2] + (opcode == 1157 ? "的切磋" : "的挑战");
            world.setProperty("duel." + other[1], answer);
            p = banner("你" + answer);
        } else {
            return replies;
        }
        replies.add(p);
        return replies;
    }

    /** The banner on the map (1202): {Byte 3, Str text}. */
    private OutPacket banner(String text) {
        OutPacket p = new OutPacket(1202);
        p.writeByte(3);
        p.writeString(text);
        return p;
    }

    /**
     * Attacking a monster (1100 action 0, or 6 on reaching it by the hunt): {Byte action, Int id}
     * ends the wait (the fight itself is not in the code). On every fight its reward.ID adds to the
     * role's exp, its silver to stat 50 (the stats 1039/1) and its item to the bag (1009/0 push),
     * and is shown, 1202 {Byte 2, Int exp, Int pet exp, Int silver, Int 修为, Str item}; when the exp
     * reaches levelup.LEVEL, the role rises a level and that is shown instead: 1202 {Byte 1, Int
     * level, Int max hp, Int max mp, Int gains x9}.
     */
    private List<OutPacket> attack(List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        String id = String.valueOf(v.get(1));
        String[] unit = findUnit(id);
        if (unit == null || !unit[0].equals("3")) {
            return replies;
        }
        OutPacket p = new OutPacket(1100);
        p.writeByte(((Byte) v.get(0)).intValue());
        p.writeInt(Integer.parseInt(id));
        replies.add(p);
        String[] reward = world.getProperty("reward." + id, "0|0|0|0|").split("\\|", -1);
        String account = world.getProperty("session.account");
        List<String[]> roles = records("role." + account + ".");
        int row = 0;
        while (!roles.get(row)[0].equals(world.getProperty("session.role"))) {
            row++;
        }
        String[] role = roles.get(row);
        String[] next = world.getProperty("levelup." + role[3], "0").split("\\|");
        int exp = Integer.parseInt(world.getProperty("session.exp", "0")) + Integer.parseInt(reward[0]);
        OutPacket shown = new OutPacket(1202);
        if (next.length > 1 && exp >= Integer.parseInt(next[0])) {
            exp -= Integer.parseInt(next[0]);
            role[3] = String.valueOf(Integer.parseInt(role[3]) + 1);
            world.setProperty("role." + account + "." + (row + 1), String.join("|", role));
            int level = Integer.parseInt(role[3]);
            shown.writeByte(1);
            shown.writeInt(level);
            shown.writeInt(stat(41));
            shown.writeInt(stat(43));
            for (int i = 1; i < next.length; i++) {
                shown.writeInt(Integer.parseInt(next[i]));
            }
        } else {
            shown.writeByte(2);
            for (int i = 0; i < 4; i++) {
                shown.writeInt(Integer.parseInt(reward[i]));
            }
            shown.writeString(reward[4]);
        }
        setStat(50, stat(50) + Integer.parseInt(reward[2]));
        OutPacket stats = new OutPacket(1039);
        stats(stats);
        replies.add(stats);
        if (reward.length > 5) {
            world.setProperty("item." + (records("item.").size() + 1), newItemId() + "|" + reward[5] + "|" + reward[4] + "|1|10|1|0");
            replies.add(bag());
        }
        world.setProperty("session.exp", String.valueOf(exp));
        replies.add(shown);
        return replies;
    }

    /**
     * A unit fought (2029/1) that has a prompt.ID asks it: 1056 {Byte 1, Int unit, Str text}, 1049
     * {Byte 0, Str text}, 1030 {Byte 2, Str text} or 1509 {Byte 1, Byte kind 0-2, Int unit, Int 0,
     * Int 0, Int 0, Str text, Str ok, Str back}; the unit is kept as session.prompt.
     */
    private List<OutPacket> prompt(int unit) {
        List<OutPacket> pushes = new ArrayList<OutPacket>();
        String record = world.getProperty("prompt." + unit);
        if (record == null) {
            return pushes;
        }
        String[] q = (record + "|||").split("\\|", -1);
        int opcode = Integer.parseInt(q[0]);
        OutPacket p = new OutPacket(opcode);
        world.setProperty("session.prompt", String.valueOf(unit));
        if (opcode == 1509) {
            p.writeByte(1);
            p.writeByte(Integer.parseInt(q[1]));
            p.writeInt(unit);
            p.writeInt(0);
            p.writeInt(0);
            p.writeInt(0);
        } else {
            p.writeByte(opcode == 1056 ? 1 : opcode == 1049 ? 0 : 2);
            if (opcode == 1056) {
                p.writeInt(unit);
            }
        }
        p.writeString(q[2]);
        if (opcode == 1509) {
            p.writeString(q[3]);
            p.writeString(q[4]);
        }
        pushes.add(p);
        return pushes;
    }

    /**
     * The answers to the prompts: 1056 {Byte 2 yes | 3 no, Int unit}, 1049 {Byte 1, Byte 1 yes | 0
     * no}, 1030 {Byte 3 yes | 4 no}, 1509 {Byte 1, Byte 1 yes | 0 no, Int unit, Int, Int, Int[, Str
     * input]}. Yes (with the input that prompt.ID names, if any) sends the unit off the map, 1001
     * {Byte 2, Int unit}; each answer is told in the banner (1202/3).
     */
    private List<OutPacket> promptAnswer(int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int first = ((Byte) v.get(0)).intValue();
        String id = opcode == 1056 || opcode == 1509 ? String.valueOf(v.get(opcode == 1056 ? 1 : 2)) : world.getProperty("session.prompt");
        String[] unit = findUnit(id);
        String record = world.getProperty("prompt." + id);
        if (unit == null || record == null) {
            return replies;
        }
        String[] q = (record + "|||").split("\\|", -1);
        boolean yes = opcode == 1056 ? first == 2 : opcode == 1030 ? first == 3 : ((Byte) v.get(1)).intValue() == 1;
        if (yes && !q[5].isEmpty() && !q[5].equals(v.get(v.size() - 1))) {
            replies.add(banner(unit[2] + "：不对！"));
            return replies;
        }
        if (!yes) {
            replies.add(banner(unit[2] + "留在了原地"));
            return replies;
        }
        List<String[]> units = records("unit.");
        world.remove("unit." + units.size());
        int n = 1;
        for (String[] u : units) {
            if (!u[1].equals(id)) {
                world.setProperty("unit." + n++, String.join("|", u));
            }
        }
        OutPacket gone = new OutPacket(1001);
        gone.writeByte(2);
        gone.writeInt(Integer.parseInt(id));
        replies.add(gone);
        replies.add(banner(unit[2] + "离开了"));
        return replies;
    }

    private void accountRequest(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        if (subop == 0 || subop == 1) {
            String account = (String) v.get(1);
            boolean known = world.getProperty("account." + account) != null;
            if (subop == 0 ? known : !checkPassword(account, (String) v.get(2))) {
                p.writeByte(1);
                p.writeString(subop == 0 ? "账号已存在" : "账号或密码错误");
                return;
            }
            world.setProperty("account." + account, (String) v.get(subop == 0 ? 2 : 3));
            p.writeByte(0);
            p.writeString(subop == 0 ? "注册成功" : "密码已修改");
        } else if (subop == 2) {
            p.writeByte(0);
            guestAccount(p);
        } else {
            String phone = world.getProperty("phone." + v.get(4));
            boolean known = phone != null && phone.equals(v.get(5));
            p.writeByte(known ? 0 : 1);
            p.writeString(known ? "密码已发送到手机" + phone.substring(0, 3) + "xxxx" + phone.substring(7) : "账号与手机号码不符");
        }
    }

    /** A new guest account (entering the game 1504, quick account 5005/2): {Str account, Str password, Str text}, the next of nextGuest. */
    private void guestAccount(OutPacket p) {
        int n = Integer.parseInt(world.getProperty("nextGuest"));
        world.setProperty("nextGuest", String.valueOf(n + 1));
        String account = "guest" + n, password = Integer.toString(n * 7919 % 100000 + 100000);
        world.setProperty("account." + account, password);
        p.writeString(account);
        p.writeString(password);
        p.writeString("游客账号 " + account + " 已创建");
    }

    private List<OutPacket> roleRequest(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Short) v.get(0)).intValue();
        String account = world.getProperty("session.account");
        p.writeShort(subop);
        replies.add(p);
        if (subop == 4) {
            for (String name : world.getProperty("rolenames").split("\\|")) {
                p.writeString(name);
            }
        } else if (subop == 2) {
            String name = (String) v.get(1);
            if (account == null || name.trim().length() == 0) {
                p.writeByte(1);
                p.writeString("无法创建角色");
                return replies;
            }
            int id = Integer.parseInt(world.getProperty("nextRoleId"));
            world.setProperty("nextRoleId", String.valueOf(id + 1));
            int row = records("role." + account + ".").size() + 1;
            // the race is the group of the look sent (CreateRoleScreen: looks 0-5 and 18-23, 6-11, 12-17)
            world.setProperty("role." + account + "." + row, id + "|" + name + "|5860000|1|"
                    + ((Byte) v.get(2)).intValue() / 6 % 3 + "|0");
            world.setProperty("stats." + id, world.getProperty("stats.new"));
            p.writeByte(0);
            p.writeString("创建成功");
            OutPacket list = new OutPacket(1051);
            roleList(list);
            replies.add(list);
        } else if (subop == 0) {
            String[] role = findRole(account, ((Integer) v.get(1)).intValue());
            p.writeByte(role == null ? 1 : 0);
            if (role != null) {
                world.setProperty("session.role", role[0]);
                replies.add(mapEntry(role, "map."));
                replies.addAll(units("unit."));
                replies.add(bag());
                replies.add(equipment());
                replies.add(pets());
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(stats);
                replies.add(friends());
                replies.add(skills());
                replies.add(spiritSkills());
            }
        }
        return replies;
    }

    private void roleList(OutPacket p) {
        List<String[]> roles = records("role." + world.getProperty("session.account") + ".");
        p.writeByte(0);
        writeRows(p, roles, "isibbb");
    }

    private OutPacket mapEntry(String[] role, String map) {
        int rows = Integer.parseInt(world.getProperty(map + "rows"));
        int width = world.getProperty(map + "row.0").length();
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (int y = 0; y < rows; y++) {
            String row = world.getProperty(map + "row." + y);
            for (int x = 0; x < width; x++) {
                cells.write(row.charAt(x) == '#' ? 1 : 0);
            }
        }
        OutPacket p = new OutPacket(1001);
        p.writeByte(0);
        p.writeInt(Integer.parseInt(world.getProperty(map + "id")));
        p.writeString(world.getProperty(map + "name"));
        p.writeInt(Integer.parseInt(world.getProperty(map + "flags")));
        p.writeShort(width);
        p.writeShort(rows);
        p.writeBytes(cells.toByteArray());
        p.writeInt(Integer.parseInt(role[0]));
        p.writeString(role[1]);
        p.writeShort(Integer.parseInt(world.getProperty(map + "startX")));
        p.writeShort(Integer.parseInt(world.getProperty(map + "startY")));
        p.writeByte(Integer.parseInt(role[3]));
        p.writeInt(current("hp", stat(41)));
        p.writeInt(stat(41));
        p.writeInt(current("mp", stat(43)));
        p.writeInt(stat(43));
        p.writeInt(role.length > 6 ? Integer.parseInt(role[6]) : 0);
        return p;
    }

    /**
     * The NPCs, other players and enemies of the map, pushed after it: 1001 {Byte 1, Byte kind, Int id, Str name, Short x,
     * Short y, Byte level, Str label, Int flags (8 a stall) from flags.ID, Int sect from sect.ID, Int popularity from
     * profile.ID} each.
     */
    private List<OutPacket> units(String prefix) {
        List<OutPacket> pushes = new ArrayList<OutPacket>();
        for (String[] u : records(prefix)) {
            OutPacket p = new OutPacket(1001);
            p.writeByte(1);
            p.writeByte(Integer.parseInt(u[0]));
            p.writeInt(Integer.parseInt(u[1]));
            p.writeString(u[2]);
            p.writeShort(Integer.parseInt(u[3]));
            p.writeShort(Integer.parseInt(u[4]));
            p.writeByte(Integer.parseInt(u[5]));
            p.writeString(u.length > 6 ? u[6] : "");
            p.writeInt(Integer.parseInt(world.getProperty("flags." + u[1], "0")));
            p.writeInt(Integer.parseInt(world.getProperty("sect." + u[1], "0")));
            p.writeInt(Integer.parseInt(world.getProperty("profile." + u[1], "|||||0").split("\\|")[5]));
            pushes.add(p);
        }
        return pushes;
    }

    /**
     * Team requests (1023 {Short 1} create, {Short 2, Int roleId} invite, accepted at once; {Short 3}
     * leave): {Short sub-op, Byte count, (Str name, Int id, Int maxHp, Int hp, Byte sect, Short level,
     * Int mp, Int maxMp)*}, the leader first.
     */
    private boolean team(OutPacket p, List<Object> v) {
        int subop = ((Short) v.get(0)).intValue();
        String team = world.getProperty("session.team", "");
        if (subop == 1 && team.isEmpty()) {
            team = world.getProperty("session.role");
        } else if (subop == 2 && !team.isEmpty() && findUnit(String.valueOf(v.get(1))) != null) {
            team += "|" + v.get(1);
        } else if (subop == 3) {
            team = "";
        } else if (subop == 4 && team.isEmpty() && teamOf(String.valueOf(v.get(1))) != null) {
            team = teamOf(String.valueOf(v.get(1))) + "|" + world.getProperty("session.role"); // an invitation accepted
        } else if (subop == 7 && team.startsWith(world.getProperty("session.role")) && removeApplicant(String.valueOf(v.get(1)))) {
            team += "|" + v.get(1);
        } else if (subop == 20 && team.startsWith(world.getProperty("session.role")) && ("|" + team + "|").contains("|" + v.get(1) + "|")) {
            team = v.get(1) + ("|" + team + "|").replace("|" + v.get(1) + "|", "|").replaceAll("\\|$", ""); // the new leader first
        } else {
            return false;
        }
        world.setProperty("session.team", team);
        String[] ids = team.isEmpty() ? new String[0] : team.split("\\|");
        p.writeShort(subop);
        p.writeByte(ids.length);
        for (String id : ids) {
            String[] person = person(id);
            String name = person[0];
            int level = Integer.parseInt(person[1]);
            int sect = Integer.parseInt(person[2]);
            p.writeString(name);
            p.writeInt(Integer.parseInt(id));
            p.writeInt(100 + level * 20);
            p.writeInt(100 + level * 20);
            p.writeByte(sect);
            p.writeShort(level);
            p.writeInt(50 + level * 10);
            p.writeInt(50 + level * 10);
        }
        return true;
    }

    /**
     * The other team requests: 1023/8 {Short 8, Int id} turns an applicant away and 1023/9 {Short 9} all of
     * them (both answered with the applicants push {Short 6, ..}); 1023/15 (auto-join on) is answered with an
     * invitation {Short 5, Int leaderId} from the first team of world.properties, 1023/16 (off) with {Short 16};
     * 1023/17 (back to the team) and /18 (away) with {Short 17|18, Byte following 1/0}; 1023/50 with the
     * teams {Short 50, Byte count, (Int leaderId, Str leader, Short level, Byte members)*}.
     */
    private List<OutPacket> teamMore(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Short) v.get(0)).intValue();
        String team = world.getProperty("session.team", "");
        if (subop == 8 && removeApplicant(String.valueOf(v.get(1))) || subop == 9) {
            world.setProperty("applicants", subop == 9 ? "" : world.getProperty("applicants", ""));
            replies.add(applicants());
            return replies;
        }
        p.writeShort(subop);
        if (subop == 15 && team.isEmpty() && !records("team.").isEmpty()) {
            p = new OutPacket(1023);
            p.writeShort(5);
            p.writeInt(Integer.parseInt(records("team.").get(0)[0]));
        } else if ((subop == 17 || subop == 18) && !team.isEmpty() && !team.startsWith(world.getProperty("session.role"))) {
            p.writeByte(subop == 17 ? 1 : 0);
        } else if (subop == 50 && team.isEmpty()) {
            List<String[]> teams = records("team.");
            p.writeByte(teams.size());
            for (String[] t : teams) {
                String[] leader = person(t[0]);
                p.writeInt(Integer.parseInt(t[0]));
                p.writeString(leader[0]);
                p.writeShort(Integer.parseInt(leader[1]));
                p.writeByte(t.length);
            }
        } else if (subop != 16) {
            return replies;
        }
        replies.add(p);
        return replies;
    }

    /**
     * The helper list (window 501, 1090): {Byte 0, Int window, Int value} gets {Byte 0, Int window, Str title};
     * {Byte 1, Int window, Int value, Byte page, Byte size} a page {Byte 1, Int value, Short total, Byte count,
     * (Int id, Str name, Str level, Str state, Str "option_option")*} from helper.N; {Byte 2, Int key, Int id,
     * Byte option} takes that option off the row and shows it as the row's state {Byte 3, Int key, Int id,
     * Str, Str, Str, Str}, or removes a row with no options left {Byte 4, Int key, Int id}.
     */
    private boolean helper(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        List<String[]> rows = records("helper.");
        if (subop == 0) {
            p.writeByte(0);
            p.writeInt(((Integer) v.get(1)).intValue());
            p.writeString(world.getProperty("helper.title"));
            return true;
        }
        if (subop == 1) {
            p.writeByte(1);
            p.writeInt(((Integer) v.get(2)).intValue());
            p.writeShort(rows.size());
            writeRows(p, page(rows, v.get(3), v.get(4)), "issss");
            return true;
        }
        for (int n = 0; subop == 2 && n < rows.size(); n++) {
            String[] r = rows.get(n);
            List<String> options = new ArrayList<String>(java.util.Arrays.asList(r[4].split("_")));
            int chosen = ((Byte) v.get(3)).intValue();
            if (Integer.parseInt(r[0]) == ((Integer) v.get(2)).intValue() && chosen < options.size()) {
                r[3] = options.remove(chosen);
                r[4] = String.join("_", options);
                world.setProperty("helper." + (n + 1), String.join("|", r));
                p.writeByte(options.isEmpty() ? 4 : 3);
                p.writeInt(((Integer) v.get(1)).intValue());
                p.writeInt(Integer.parseInt(r[0]));
                for (int i = 1; i < 5 && !options.isEmpty(); i++) {
                    p.writeString(r[i]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Friend requests (1019 {Byte sub-op, Int id, Str name}): asking a role (10) is answered by that role asking
     * back, the prompt push {Byte 10, Int id, Str name, Str text}; agreeing (11) makes it a friend.N and
     * breaking off (14) drops it, both answered with the friend list push; declining (20) gets the list
     * unchanged. The enemies (28): {Byte 28, Byte count, (Int id, Str name, Int level)*} from enemy.N.
     */
    private List<OutPacket> friendRequest(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String id = v.size() > 1 ? String.valueOf(v.get(1)) : "";
        List<String[]> friends = records("friend.");
        int found = -1;
        for (int i = 0; i < friends.size(); i++) {
            found = friends.get(i)[0].equals(id) ? i : found;
        }
        if (subop == 10 && found < 0 && !person(id)[0].isEmpty()) {
            p.writeByte(10);
            p.writeInt(Integer.parseInt(id));
            p.writeString(person(id)[0]);
            p.writeString(person(id)[0] + "\u4e5f\u60f3\u52a0\u4f60\u4e3a\u597d\u53cb\uff0c\u662f\u5426\u540c\u610f\uff1f");
            replies.add(p);
        } else if (subop == 11 && found < 0 && !person(id)[0].isEmpty()) {
            world.setProperty("friend." + (friends.size() + 1), id + "|" + person(id)[0] + "|1|" + person(id)[1]);
            replies.add(friends());
        } else if (subop == 14 && found >= 0) {
            friends.remove(found);
            storeRecords("friend.", friends);
            replies.add(friends());
        } else if (subop == 20) {
            replies.add(friends());
        } else if (subop == 28) {
            List<String[]> enemies = records("enemy.");
            p.writeByte(28);
            writeRows(p, enemies, "isi");
            replies.add(p);
        }
        return replies;
    }

    /**
     * Master and apprentices (1082, window 336): {Byte 0} gets the rows {Byte 0, Byte count, (Int id, Str name,
     * Int level, Int online 1/0, Int relation 1 master | 2 apprentice)*} from mentor.N; 拜师 {4, Int id} (a
     * role of level 30 or more, asked by a role under 30) and 收徒 {3, Int id} (the reverse) are agreed to by
     * the asked role and answered with its new row {Byte 0, Byte 1, row}; 逐徒 {5, id}, 离师 {6, id} and 出师
     * {7, id} (only from level 30, else the row comes back unchanged) end the relation {Byte 2, Int id}; 传功 {8, id} raises the apprentice a level
     * {Byte 1, Byte 0, row}. Window 337: 为师 {10} and 为师奖励 {12} get {Byte 10, Str "line_line"}, 为徒 {11} and
     * 出师奖励 {13} get {Byte 11, Str "line_line"}; 13 gives the exp and 福缘 named once from level 30, else says why not.
     */
    private boolean mentor(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        String id = v.size() > 1 ? String.valueOf(v.get(1)) : "";
        int level = Integer.parseInt(person(world.getProperty("session.role"))[1]);
        List<String[]> rows = records("mentor.");
        int found = -1;
        for (int i = 0; i < rows.size(); i++) {
            found = rows.get(i)[0].equals(id) ? i : found;
        }
        if (subop == 0) {
            p.writeByte(0);
            p.writeByte(rows.size());
            for (String[] r : rows) {
                mentorRow(p, r);
            }
        } else if ((subop == 3 || subop == 4) && found < 0 && findUnit(id) != null && (subop == 3 || !masterOf(rows))
                && (Integer.parseInt(person(id)[1]) >= 30) == (subop == 4) && (level >= 30) == (subop == 3)) {
            String[] row = {id, subop == 4 ? "1" : "2", "1"};
            world.setProperty("mentor." + (rows.size() + 1), String.join("|", row));
            p.writeByte(0);
            p.writeByte(1);
            mentorRow(p, row);
        } else if (subop >= 5 && subop <= 7 && found >= 0 && (subop != 7 || level >= 30)) {
            rows.remove(found);
            storeRecords("mentor.", rows);
            p.writeByte(2);
            p.writeInt(Integer.parseInt(id));
        } else if (subop == 7 && found >= 0) { // 出师 under level 30: the row stays as it is
            p.writeByte(1);
            p.writeByte(0);
            mentorRow(p, rows.get(found));
        } else if (subop == 8 && found >= 0) {
            String[] row = rows.get(found);
            world.setProperty("mentor.level." + id, String.valueOf(Integer.parseInt(person(id)[1]) + 1));
            p.writeByte(1);
            p.writeByte(0);
            mentorRow(p, row);
        } else if (subop >= 10 && subop <= 13) {
            int apprentices = 0;
            for (String[] r : rows) {
                apprentices += r[1].equals("2") ? 1 : 0;
            }
            p.writeByte(subop % 2 == 0 ? 10 : 11);
            String claimed = world.getProperty("mentor.claimed", "0");
            if (subop == 12) {
                world.setProperty("mentor.claimed", String.valueOf(apprentices));
            }
            boolean given = subop == 13 && level >= 30 && world.getProperty("mentor.graduated") == null;
            if (given) {
                world.setProperty("mentor.graduated", "1");
                world.setProperty("session.exp", String.valueOf(Integer.parseInt(world.getProperty("session.exp", "0")) + level * 500));
                world.setProperty("blessing.value", String.valueOf(Integer.parseInt(world.getProperty("blessing.value")) + level * 10));
            }
            p.writeString(subop % 2 == 0
                    ? "\u5f92\u5f1f\uff1a" + apprentices + "_\u4e3a\u5e08\u5956\u52b1\uff1a\u7ecf\u9a8c "
                            + (apprentices - Integer.parseInt(claimed)) * 1000 + (subop == 12 ? "\uff08\u5df2\u9886\u53d6\uff09" : "")
                    : "\u7b49\u7ea7\uff1a" + level + "_\u51fa\u5e08\u5956\u52b1\uff1a\u7ecf\u9a8c " + level * 500
                            + "_\u798f\u7f18 " + level * 10 + (given ? "\uff08\u5df2\u9886\u53d6\uff09" : subop != 13 ? "" : level < 30 ? "_30\u7ea7\u540e\u65b9\u53ef\u9886\u53d6" : "_\u5df2\u9886\u53d6\u8fc7"));
        } else {
            return false;
        }
        return true;
    }

    private static boolean masterOf(List<String[]> rows) {
        for (String[] r : rows) {
            if (r[1].equals("1")) {
                return true;
            }
        }
        return false;
    }

    /** A mentor row (Int id, Str name, Int level, Int online, Int relation) from mentor.N=id|relation|online. */
    private void mentorRow(OutPacket p, String[] r) {
        p.writeInt(Integer.parseInt(r[0]));
        p.writeString(person(r[0])[0]);
        p.writeInt(Integer.parseInt(world.getProperty("mentor.level." + r[0], person(r[0])[1])));
        p.writeInt(Integer.parseInt(r[2]));
        p.writeInt(Integer.parseInt(r[1]));
    }

    /**
     * The guild (stats 9 guild id and 27 rank of stats.ROLE): 1136 {Byte 1, Byte page, Byte size} gets the guilds
     * {Byte 1, Int total, Int count, (Int id, Str name, Str leader, Str members)*} from guild.N; 1107 {Short 11, Int 0}
     * the role's guild {Short 11, Int id, Str name, Str founder, Str leader, Str members, Int funds, Int activity};
     * 1137 {Byte 1, page, size} its members {Byte 1, Short total, Byte count, (Int id, Str name, Int rank, Str level,
     * Int online)*} from gmember.N, {Byte 2, Int id} one member {Byte 2, Str name, Int gender, Int level, Int race,
     * Int sect, Int joined yymmdd, Int rank, Int contribution, Int online}, {Byte 5} the applicants {Byte 5, Byte
     * count, (Int id, Str name, Str level)*}. 1107 kick {Short 4, Byte page, Byte size, Int id} gets {Byte 3, Short
     * total, Int id}; 申请加入 {Short 27, Int guild} is answered by the guild's leader inviting the role, the prompt
     * {Short 24, Int guild, Str text}; agreeing {Short 30, Int guild} joins it, leaving {Short 3} and handing the lead
     * over {Short 16, Int id} change the rank: each gets {Short sub-op, Int id} and the stats push (1039/1);
     * declining {Short 25, Int guild} and inviting {Short 29, Int id} (the invited role joins) get {Short sub-op, Int id};
     * letting an applicant in {Short 7, Int id} or turning one away {Short 8, Int id} get the applicants again.
     * Kicking, letting in, handing over and inviting are followed by the role's guild (1107/11) as it is now.
     */
    private List<OutPacket> guild(int opcode, OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = v.get(0) instanceof Short ? ((Short) v.get(0)).intValue() : ((Byte) v.get(0)).intValue();
        String role = world.getProperty("session.role");
        String guild = String.valueOf(stat(9));
        int arg = v.size() > 1 && v.get(v.size() - 1) instanceof Integer ? ((Integer) v.get(v.size() - 1)).intValue() : 0;
        List<String[]> members = new ArrayList<String[]>();
        for (String[] m : records("gmember.")) {
            if (m[0].equals(guild)) {
                members.add(m);
            }
        }
        replies.add(p);
        if (opcode == 1136 && subop == 1) {
            List<String[]> guilds = records("guild.");
            p.writeByte(1);
            p.writeInt(guilds.size());
            p.writeInt(guilds.size());
            for (String[] g : guilds) {
                int count = 0;
                for (String[] m : records("gmember.")) {
                    count += m[0].equals(g[0]) ? 1 : 0;
                }
                p.writeInt(Integer.parseInt(g[0]));
                p.writeString(g[1]);
                p.writeString(person(leader(g[0]))[0]);
                p.writeString(count + "\u4eba");
            }
        } else if (opcode == 1137 && subop == 1) {
            p.writeByte(1);
            p.writeShort(members.size());
            p.writeByte(members.size());
            for (String[] m : members) {
                p.writeInt(Integer.parseInt(m[1]));
                p.writeString(person(m[1])[0]);
                p.writeInt(Integer.parseInt(m[2]));
                p.writeString(person(m[1])[1] + "\u7ea7");
                p.writeInt(Integer.parseInt(m[5]));
            }
        } else if (opcode == 1137 && subop == 2) {
            for (String[] m : members) {
                if (Integer.parseInt(m[1]) == arg) {
                    String[] who = person(m[1]);
                    p.writeByte(2);
                    p.writeString(who[0]);
                    p.writeInt(arg % 2);
                    p.writeInt(Integer.parseInt(who[1]));
                    p.writeInt(1);
                    p.writeInt(Integer.parseInt(who[2]));
                    p.writeInt(Integer.parseInt(m[3]));
                    p.writeInt(Integer.parseInt(m[2]));
                    p.writeInt(Integer.parseInt(m[4]));
                    p.writeInt(Integer.parseInt(m[5]));
                }
            }
        } else if (opcode == 1137 && subop == 5 || opcode == 1107 && (subop == 7 || subop == 8)) {
            String applicants = world.getProperty("guild.applicants", "");
            if (opcode == 1107) {
                applicants = ("|" + applicants + "|").replace("|" + arg + "|", "|").replaceAll("^\\||\\|$", "");
                world.setProperty("guild.applicants", applicants);
                if (subop == 7) {
                    world.setProperty("gmember." + (records("gmember.").size() + 1), guild + "|" + arg + "|200|261216|0|1");
                }
            }
            String[] ids = applicants.isEmpty() ? new String[0] : applicants.split("\\|");
            p = new OutPacket(1137);
            replies.set(0, p);
            p.writeByte(5);
            p.writeByte(ids.length);
            for (String id : ids) {
                p.writeInt(Integer.parseInt(id));
                p.writeString(person(id)[0]);
                p.writeString(person(id)[1] + "\u7ea7");
            }
        } else if (opcode == 1107 && subop == 11) {
            for (String[] g : records("guild.")) {
                if (g[0].equals(guild)) {
                    p.writeShort(11);
                    p.writeInt(Integer.parseInt(g[0]));
                    p.writeString(g[1]);
                    p.writeString(g[2]);
                    p.writeString(person(leader(guild))[0]);
                    p.writeString(String.valueOf(members.size()));
                    p.writeInt(Integer.parseInt(g[3]));
                    p.writeInt(Integer.parseInt(g[4]));
                }
            }
        } else if (opcode == 1107 && subop == 4 && stat(27) >= 1000 && setMember(guild, String.valueOf(arg), null)) {
            p.writeByte(3);
            p.writeShort(members.size() - 1);
            p.writeInt(arg);
        } else if (opcode == 1107 && subop == 27 && guild.equals("0")) {
            for (String[] g : records("guild.")) {
                if (Integer.parseInt(g[0]) == arg) {
                    p.writeShort(24);
                    p.writeInt(arg);
                    p.writeString(person(leader(g[0]))[0] + "\u9080\u8bf7\u4f60\u52a0\u5165" + g[1] + "\uff0c\u662f\u5426\u540c\u610f\uff1f");
                }
            }
        } else if (opcode == 1107 && (subop == 25 || subop == 29 && findUnit(String.valueOf(arg)) != null)) {
            if (subop == 29) {
                world.setProperty("gmember." + (records("gmember.").size() + 1), guild + "|" + arg + "|200|261216|0|1");
            }
            p.writeShort(subop);
            p.writeInt(arg);
        } else if (opcode == 1107 && (subop == 3 && !guild.equals("0") || subop == 30 && guild.equals("0")
                || subop == 16 && stat(27) >= 1000 && setMember(guild, String.valueOf(arg), "1000"))) {
            setMember(guild, role, subop == 16 ? "200" : null);
            if (subop == 30) {
                world.setProperty("gmember." + (records("gmember.").size() + 1), arg + "|" + role + "|200|261216|0|1");
            }
            setStat(9, subop == 3 ? 0 : subop == 30 ? arg : stat(9));
            setStat(27, subop == 3 ? 0 : 200);
            p.writeShort(subop);
            p.writeInt(arg);
            OutPacket stats = new OutPacket(1039);
            stats(stats);
            replies.add(stats);
        } else {
            replies.clear();
        }
        if (opcode == 1107 && (subop == 4 || subop == 7 || subop == 16 || subop == 29) && !replies.isEmpty()) {
            replies.addAll(guild(1107, new OutPacket(1107), java.util.Arrays.<Object>asList((short) 11, 0))); // 318 redrawn
        }
        return replies;
    }

    /** The id of a guild's leader: its member of rank 1000 in gmember.N ("0" when it has none). */
    private String leader(String guild) {
        for (String[] m : records("gmember.")) {
            if (m[0].equals(guild) && m[2].equals("1000")) {
                return m[1];
            }
        }
        return "0";
    }

    /** Sets a member's rank in gmember.N, or drops it (rank null); false if it is not a member of the guild. */
    private boolean setMember(String guild, String id, String rank) {
        List<String[]> all = records("gmember.");
        for (int i = 0; i < all.size(); i++) {
            String[] m = all.get(i);
            if (m[0].equals(guild) && m[1].equals(id)) {
                if (rank != null) {
                    m[2] = rank;
                } else {
                    all.remove(i);
                }
                storeRecords("gmember.", all);
                return true;
            }
        }
        return false;
    }

    /** The role's hp or mp (session.hp / session.mp, full until a skill is used), never above the maximum given. */
    private int current(String name, int max) {
        return Math.min(Integer.parseInt(world.getProperty("session." + name, "" + max)), max);
    }

    /** One of the role's stats (stats.ROLE), 0 when it has none. */
    private int stat(int key) {
        for (String kv : world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|")) {
            if (kv.startsWith(key + ":")) {
                return Integer.parseInt(kv.substring(kv.indexOf(':') + 1));
            }
        }
        return 0;
    }

    private void setStat(int key, int value) {
        String name = "stats." + world.getProperty("session.role");
        String stats = ("|" + world.getProperty(name, "")).replaceAll("\\|" + key + ":-?\\d+", "");
        world.setProperty(name, (stats + "|" + key + ":" + value).substring(1));
    }

    /**
     * A gift (1009 {Short 81, Int item, Int role}): the item the request names (its stack) leaves the bag for the role's
     * given.ROLE.N and the bag is pushed again; for a role the stand-in does not know (person) the banner (1202/3) says so.
     */
    private List<OutPacket> gift(int id, String role) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        List<String[]> items = records("item.");
        for (int i = 0; i < items.size(); i++) {
            if (Integer.parseInt(items.get(i)[0]) == id && person(role)[0].isEmpty()) {
                replies.add(banner("没有找到要赠送的角色"));
            } else if (Integer.parseInt(items.get(i)[0]) == id) {
                world.setProperty("given." + role + "." + (records("given." + role + ".").size() + 1), String.join("|", items.get(i)));
                takeItem(items, i);
                replies.add(bag());
            }
        }
        return replies;
    }

    /** Takes the i-th of the bag's items out of item.N. */
    private void takeItem(List<String[]> items, int i) {
        items.remove(i);
        storeRecords("item.", items);
    }

    /**
     * Stalls (1731), stall.ID=capacity|title and stallgoods.ID.N=item id|template|name|count|stack|price: {Byte 1, Int owner}
     * gets the stall {Byte 1, Int owner, Str title, Byte free places, Byte count, (Int item, Str name, Short count,
     * Int price)*}; 摆摊 {Byte 5, Int item, Int price, Byte 0} moves a bag item into the role's stall, buying
     * {Byte 3, Int owner, Int item} moves goods into the bag for price × count of the silver (stat 50; refused when
     * short) (both answered with the stall and the bag push, buying with the stats 1039/1 too);
     * 关闭摊位 {Byte 7} puts the goods back in the bag: {Byte 7, Int role flags} (flag 8 off) and the bag push.
     */
    private List<OutPacket> stall(List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String role = world.getProperty("session.role");
        String owner = subop == 1 || subop == 3 ? String.valueOf(v.get(1)) : role;
        String[] stall = world.getProperty("stall." + owner, "0|").split("\\|", -1);
        List<String[]> goods = records("stallgoods." + owner + ".");
        List<String[]> items = records("item.");
        if (subop == 5 && goods.size() < Integer.parseInt(stall[0])) {
            for (int i = 0; i < items.size(); i++) {
                String[] item = items.get(i);
                if (item[0].equals(String.valueOf(v.get(1)))) {
                    takeItem(items, i);
                    world.setProperty("stallgoods." + owner + "." + (goods.size() + 1), item[0] + "|" + item[1] + "|" + item[2]
                            + "|" + item[3] + "|" + item[4] + "|" + v.get(2));
                    goods = records("stallgoods." + owner + ".");
                    replies.add(bag());
                }
            }
        } else if (subop == 3 || subop == 7) {
            for (int i = goods.size() - 1; i >= 0; i--) {
                String[] g = goods.get(i);
                if (subop == 7 || g[0].equals(String.valueOf(v.get(2)))) {
                    int cost = subop == 3 ? Integer.parseInt(g[3]) * Integer.parseInt(g[5]) : 0;
                    if (cost > stat(50)) {
                        replies.add(refusal("银两不足"));
                        return replies;
                    }
                    setStat(50, stat(50) - cost);
                    world.setProperty("item." + (records("item.").size() + 1), g[0] + "|" + g[1] + "|" + g[2] + "|" + g[3] + "|" + g[4] + "|0|0");
                    goods.remove(i);
                }
            }
            storeRecords("stallgoods." + owner + ".", goods);
            replies.add(bag());
            if (subop == 3) {
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(stats);
            }
        }
        OutPacket p = new OutPacket(1731);
        if (subop == 7) {
            String[] r = findRole(world.getProperty("session.account"), Integer.parseInt(role));
            r[6] = String.valueOf(Integer.parseInt(r[6]) & ~8);
            for (int i = 1; world.getProperty("role." + world.getProperty("session.account") + "." + i) != null; i++) {
                if (world.getProperty("role." + world.getProperty("session.account") + "." + i).startsWith(role + "|")) {
                    world.setProperty("role." + world.getProperty("session.account") + "." + i, String.join("|", r));
                }
            }
            p.writeByte(7);
            p.writeInt(Integer.parseInt(r[6]));
            replies.add(0, p);
            return replies;
        }
        p.writeByte(1);
        p.writeInt(Integer.parseInt(owner));
        p.writeString(stall[1]);
        p.writeByte(Integer.parseInt(stall[0]) - goods.size());
        p.writeByte(goods.size());
        for (String[] g : goods) {
            p.writeInt(Integer.parseInt(g[0]));
            p.writeString(g[2]);
            p.writeShort(Integer.parseInt(g[3]));
            p.writeInt(Integer.parseInt(g[5]));
        }
        replies.add(0, p);
        return replies;
    }

    /**
     * The other mail requests (1500): 删除 {Byte 16, Int id} forgets the mail {Byte 16, Short total, Int id}; 提取
     * {Byte 15, Int id} moves its attachment into the bag {Byte 15, Int id, Str "sender_title"} and pushes the bag.
     * Window 104, the expired consignments of expired.N=id|type 1 item|template|name|days|item id|quality: its rows
     * are pushed when a GM's "/open 104" line arrives (see chat), {Byte 1, Byte count, (Int id, Int type, Int template,
     * Str name, Str days, Int item, Int quality)*}; 丢弃 {Byte 2, Int id} and 提取 {Byte 3, Int id} get {Byte 2|3,
     * Int id}, 全部提取 {Byte 7, Int count, Int id*} and 全部丢弃 {Byte 8, ..} get {Byte 7|8}; a taking pushes the bag.
     */
    private List<OutPacket> mailMore(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String prefix = subop >= 15 ? "mail." : "expired.";
        List<String[]> rows = records(prefix);
        List<String> ids = new ArrayList<String>();
        for (Object id : v.subList(subop == 7 || subop == 8 ? 2 : 1, v.size())) {
            ids.add(String.valueOf(id));
        }
        p.writeByte(subop);
        for (int i = rows.size() - 1; i >= 0; i--) {
            String[] r = rows.get(i);
            if (!ids.contains(r[0]) || subop == 15 && r.length < 7) {
                continue;
            }
            if (subop == 15 || subop == 3 || subop == 7) {
                String[] item = subop == 15 ? new String[] {r[6], r[7], r[8], r[9], "20", r[10]} : new String[] {r[5], r[2], r[3], "1", "20", "0"};
                world.setProperty("item." + (records("item.").size() + 1), String.join("|", item) + "|0");
            }
            if (subop == 15) {
                r[5] = String.valueOf(Integer.parseInt(r[5]) & ~2);
                world.setProperty("mail." + (i + 1), String.join("|", java.util.Arrays.copyOf(r, 6)));
                p.writeInt(Integer.parseInt(r[0]));
                p.writeString(r[1] + "_" + r[2]);
                replies.add(bag());
            } else {
                rows.remove(i);
                storeRecords(prefix, rows);
            }
        }
        if (subop == 16 || subop == 2 || subop == 3) {
            if (subop == 16) {
                p.writeShort(rows.size());
            }
            p.writeInt(Integer.parseInt(ids.get(0)));
        }
        if (subop == 3 || subop == 7) {
            replies.add(bag());
        }
        replies.add(0, p);
        return replies;
    }

    /** The expired consignments (window 104), pushed for a GM's "/open 104" chat line: 1500 {Byte 1, Byte count, rows}. */
    private OutPacket expired() {
        return listPush(1500, 1, records("expired."), "iiissii");
    }

    /** A chat channel's row toggled (1010 {Short 51, Int channel code, Int value}): kept, and answered {Short 51, Int code, Int value}. */
    private List<OutPacket> channel(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        world.setProperty("session.channel." + v.get(1), String.valueOf(v.get(2)));
        p.writeShort(51);
        p.writeInt(((Integer) v.get(1)).intValue());
        p.writeInt(((Integer) v.get(2)).intValue());
        replies.add(p);
        return replies;
    }

    /** The team of world.properties led by leaderId, as "leader|member|..", or null. */
    private String teamOf(String leaderId) {
        for (int i = 1; world.getProperty("team." + i) != null; i++) {
            if (world.getProperty("team." + i).split("\\|")[0].equals(leaderId)) {
                return world.getProperty("team." + i);
            }
        }
        return null;
    }

    private boolean removeApplicant(String id) {
        String left = ("|" + world.getProperty("applicants", "") + "|").replace("|" + id + "|", "|");
        boolean found = !left.equals("|" + world.getProperty("applicants", "") + "|");
        world.setProperty("applicants", left.replaceAll("^\\||\\|$", ""));
        return found;
    }

    /** The roles asking to join the role's team, pushed when it creates one: 1023 {Short 6, Byte count, (Int id, Str name, Str level, Byte sect)*}. */
    private OutPacket applicants() {
        String list = world.getProperty("applicants", "");
        String[] ids = list.isEmpty() ? new String[0] : list.split("\\|");
        OutPacket p = new OutPacket(1023);
        p.writeShort(6);
        p.writeByte(ids.length);
        for (String id : ids) {
            String[] person = person(id);
            p.writeInt(Integer.parseInt(id));
            p.writeString(person[0]);
            p.writeString(person[1] + "级");
            p.writeByte(Integer.parseInt(person[2]));
        }
        return p;
    }

    /** A role's name, level and sect: a role of the account, a unit of the map or a player.N. */
    private String[] person(String id) {
        String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(id));
        if (role != null) {
            return new String[] {role[1], role[3], role[5]};
        }
        String[] unit = findUnit(id);
        if (unit != null) {
            return new String[] {unit[2], unit[5], "0"};
        }
        for (String[] r : records("player.")) {
            if (r[0].equals(id)) {
                return new String[] {r[1], r[2], r[3]};
            }
        }
        return new String[] {"", "0", "0"};
    }

    /** The tasks of a category (1403/6 {Byte 6, Byte page, Byte size, Byte category}), all on one page: {Byte 6, Byte category, Short total, Byte count, (Int id, Str name, Short level, Byte colour, Byte state, Int map, Byte x, Byte y, Int target)*}. */
    private void tasks(OutPacket p, int category) {
        List<String[]> tasks = new ArrayList<String[]>();
        for (String[] t : records("task.")) {
            if (Integer.parseInt(t[0]) == category && t[5].compareTo("1") >= 0 && t[5].compareTo("4") <= 0) {
                tasks.add(t);
            }
        }
        p.writeByte(6);
        p.writeByte(category);
        p.writeShort(tasks.size());
        writeRows(p, tasks, "-ishbbibbi");
    }

    private String[] findUnit(String id) {
        for (String prefix : new String[] {"unit.", "map2.unit."}) {
            for (String[] u : records(prefix)) {
                if (u[1].equals(id)) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Talking to an NPC (2027 {Byte 1, Int npcId}): a task under way whose target it is is done
     * (state 2); the reply opens window 6 with its words and options (option.N=npc|id|caption|answer),
     * then 1403/10 lists the tasks it offers (state 0) or takes back (state 2) by taskinfo's giver,
     * and the spirit tasks it gives (status 1, with 408's mark of a task not taken, 10) or takes back (status 3, 408's mark 9).
     */
    private List<OutPacket> talk(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int id = ((Integer) v.get(1)).intValue();
        String[] unit = findUnit(String.valueOf(id));
        if (unit == null) {
            unit = new String[] {"0", String.valueOf(id), "", "0", "0", "0", "", ""};
        }
        world.setProperty("session.npc", String.valueOf(id));
        List<String[]> offers = new ArrayList<String[]>();
        List<String[]> tasks = records("task.");
        for (int n = 0; n < tasks.size(); n++) {
            String[] t = tasks.get(n);
            if (t[5].equals("1") && t[9].equals(unit[1])) {
                setTaskState(n + 1, t, 2);
            }
            if ((t[5].equals("0") || t[5].equals("2")) && taskInfo(t[1])[0].equals(unit[1])) {
                offers.add(t);
            }
        }
        for (String[] s : records("spirit.")) {
            if ((s[2].equals("1") || s[2].equals("3")) && s[6].equals(unit[1])) {
                offers.add(new String[] {"0", s[0], s[1], "0", s[2].equals("1") ? "10" : "9"});
            }
        }
        List<String[]> lines = new ArrayList<String[]>();
        lines.add(new String[] {"0", "1", unit.length > 7 ? unit[7] : ""});
        for (String[] o : records("option.")) {
            if (o[0].equals(unit[1])) {
                lines.add(new String[] {o[1], "2", o[2]});
            }
        }
        talkWindow(p, id, lines);
        replies.add(p);
        OutPacket list = new OutPacket(1403);
        list.writeByte(10);
        list.writeInt(id);
        list.writeInt(offers.size());
        for (String[] t : offers) {
            list.writeInt(Integer.parseInt(t[1]));
            list.writeString(t[2]);
            list.writeInt(Integer.parseInt(t[4]));
        }
        replies.add(list);
        return replies;
    }

    /** Window 6's content: {Int npcId, Byte n, n x (Byte 0, Byte 0, Byte 0, Short 0, Byte id, Byte type, Str text, Int colour)}, the end record last. */
    private void talkWindow(OutPacket p, int npc, List<String[]> lines) {
        lines.add(new String[] {"0", "100", ""});
        p.writeInt(npc);
        p.writeByte(lines.size());
        for (String[] line : lines) {
            p.writeByte(0);
            p.writeByte(0);
            p.writeByte(0);
            p.writeShort(0);
            p.writeByte(Integer.parseInt(line[0]));
            p.writeByte(Integer.parseInt(line[1]));
            p.writeString(line[2]);
            p.writeInt(2);
        }
    }

    /** The answer to an option of the NPC last talked to (2032 {Byte id, Byte 101, Str input}), as a line of window 6. */
    private List<String[]> option(int id) {
        List<String[]> lines = new ArrayList<String[]>();
        for (String[] o : records("option.")) {
            if (o[0].equals(world.getProperty("session.npc")) && Integer.parseInt(o[1]) == id) {
                lines.add(new String[] {"0", "1", o[3]});
            }
        }
        return lines;
    }

    /** Task requests (1403), each answered as PacketHandler's header says. */
    private List<OutPacket> taskRequest(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        replies.add(p);
        int subop = ((Byte) v.get(0)).intValue();
        switch (subop) {
        case 6:
            tasks(p, ((Byte) v.get(3)).intValue());
            break;
        case 7: // {Int 0, Int id, Byte page, Byte size}: given up
            changeTask(p, ((Integer) v.get(2)).intValue(), -1, 4);
            break;
        case 8: // {Int level, Int id}: accepted from the role's level on; a spirit task offered (1) is taken (2) for its 神炼值 (takeSpirit), answered with 408's page
            if (spiritStatus(((Integer) v.get(2)).intValue(), null) == null) {
                changeTask(p, ((Integer) v.get(2)).intValue(), ((Integer) v.get(1)).intValue(), 1);
            } else if (!takeSpirit(replies, ((Integer) v.get(2)).intValue())) {
                replies.remove(p);
            } else {
                spiritTasks(p, 0, records("spirit.").size());
            }
            break;
        case 16: { // {Int id, Int reward, Int level, Int pet}: handed in; a done task (2) handed in (5), or a spirit task done (3) delivered (4), gives the chosen reward; a spirit task is answered with 408's page
            String spirit = spiritStatus(((Integer) v.get(1)).intValue(), null);
            if (spirit == null) {
                String[] done = findTask(((Integer) v.get(1)).intValue());
                changeTask(p, ((Integer) v.get(1)).intValue(), ((Integer) v.get(3)).intValue(), 5);
                if (done != null && done[5].equals("2") && findTask(((Integer) v.get(1)).intValue())[5].equals("5")) {
                    replies.addAll(taskReward(String.valueOf(v.get(1)), ((Integer) v.get(2)).intValue()));
                }
            } else {
                if (spirit.equals("3")) {
                    spiritStatus(((Integer) v.get(1)).intValue(), "4");
                    replies.addAll(taskReward(String.valueOf(v.get(1)), ((Integer) v.get(2)).intValue()));
                }
                spiritTasks(p, 0, records("spirit.").size());
            }
            break;
        }
        case 11: { // {Int task, Int npc}: offered (state 0), under way or taken back (state 2; a spirit task's status 3)
            String[] t = findTask(((Integer) v.get(1)).intValue());
            String spirit = spiritStatus(((Integer) v.get(1)).intValue(), null);
            taskDetail(p, "3".equals(spirit) ? 14 : t == null || t[5].equals("0") ? 12 : t[5].equals("2") ? 14 : 13, String.valueOf(v.get(1)));
            break;
        }
        case 15:
        case 22:
            taskDetail(p, subop, String.valueOf(v.get(1)));
            break;
        case 52: { // a spirit task not yet taken (status 0, 1) as an offer
            String status = spiritStatus(((Integer) v.get(1)).intValue(), null);
            taskDetail(p, "0".equals(status) || "1".equals(status) ? 12 : 15, String.valueOf(v.get(1)));
            break;
        }
        case 23: // {Int id, Int map, Int x, Int y}: the scroll takes the role there
            p.writeByte(23);
            replies.addAll(travel(new OutPacket(1145), ((Integer) v.get(2)).intValue(), ((Integer) v.get(3)).intValue(),
                    ((Integer) v.get(4)).intValue()));
            break;
        case 50:
            spiritTasks(p, ((Byte) v.get(1)).intValue(), ((Byte) v.get(2)).intValue());
            break;
        default:
            replies.clear();
        }
        return replies;
    }

    /**
     * The n-th of the task's rewards (template:name:icon) into the bag, one more in a stack of its template with room or
     * a new item: the bag push and 获得 in the banner, 1202 {Byte 2, Int 0 x4, Str name}.
     */
    private List<OutPacket> taskReward(String id, int n) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        String[] rewards = taskInfo(id)[10].split(",");
        if (rewards[0].equals("-") || n >= rewards.length) {
            return replies;
        }
        String[] reward = rewards[n].split(":");
        List<String[]> items = records("item.");
        String[] stack = null;
        for (String[] item : items) {
            if (item[1].equals(reward[0]) && Integer.parseInt(item[3]) < Integer.parseInt(item[4])) {
                stack = item;
            }
        }
        if (stack == null) {
            items.add(new String[] {newItemId(), reward[0], reward[1], "0", "1", "0", "0"});
            stack = items.get(items.size() - 1);
        }
        stack[3] = String.valueOf(Integer.parseInt(stack[3]) + 1);
        storeRecords("item.", items);
        replies.add(bag());
        OutPacket shown = new OutPacket(1202);
        shown.writeByte(2);
        for (int i = 0; i < 4; i++) {
            shown.writeInt(0);
        }
        shown.writeString(reward[1]);
        replies.add(shown);
        return replies;
    }

    /** taskinfo.ID=giver npc|title|desc|target|completion|daily count|note|pet type|countdown s|items|rewards, lists as template:name:icon,... or -. */
    private String[] taskInfo(String id) {
        return world.getProperty("taskinfo." + id, "0|||||0||0|0|-|-").split("\\|", -1);
    }

    /** A task's details in mode 12-15, 21 or 22: {Byte mode, Int id, Str title, Str desc, Str target, Str completion, Int daily, Str note, Int pet type, Int countdown, Int nItems, Int nRewards, (Int id, Str name, Int icon)*}. */
    private void taskDetail(OutPacket p, int mode, String id) {
        String[] info = taskInfo(id);
        p.writeByte(mode);
        p.writeInt(Integer.parseInt(id));
        for (int i = 1; i <= 4; i++) {
            p.writeString(info[i]);
        }
        p.writeInt(Integer.parseInt(info[5]));
        p.writeString(info[6]);
        p.writeInt(Integer.parseInt(info[7]));
        p.writeInt(Integer.parseInt(info[8]));
        String[] items = info[9].equals("-") ? new String[0] : info[9].split(",");
        String[] rewards = info[10].equals("-") ? new String[0] : info[10].split(",");
        p.writeInt(items.length);
        p.writeInt(rewards.length);
        for (String[] list : new String[][] {items, rewards}) {
            for (String item : list) {
                String[] f = item.split(":");
                p.writeInt(Integer.parseInt(f[0]));
                p.writeString(f[1]);
                p.writeInt(Integer.parseInt(f[2]));
            }
        }
    }

    /** The task takes the state (from level on, -1 any) and the reply is the page of its category; a task not found or above the level stays as it is. */
    private void changeTask(OutPacket p, int id, int level, int state) {
        List<String[]> tasks = records("task.");
        int category = 1;
        for (int n = 0; n < tasks.size(); n++) {
            String[] t = tasks.get(n);
            if (Integer.parseInt(t[1]) == id) {
                category = Integer.parseInt(t[0]);
                if (level < 0 || level >= Integer.parseInt(t[3])) {
                    setTaskState(n + 1, t, state);
                }
            }
        }
        tasks(p, category);
    }

    private String[] findTask(int id) {
        for (String[] t : records("task.")) {
            if (Integer.parseInt(t[1]) == id) {
                return t;
            }
        }
        return null;
    }

    private void setTaskState(int n, String[] task, int state) {
        task[5] = String.valueOf(state);
        world.setProperty("task." + n, String.join("|", task));
    }

    /** The status of the spirit task (null if none), moved on to next first when it is the status before (offered 1 → taken 2, done 3 → delivered 4). */
    private String spiritStatus(int id, String next) {
        List<String[]> tasks = records("spirit.");
        for (int n = 0; n < tasks.size(); n++) {
            String[] s = tasks.get(n);
            if (Integer.parseInt(s[0]) == id) {
                if (next != null && Integer.parseInt(s[2]) == Integer.parseInt(next) - 1) {
                    s[2] = next;
                    world.setProperty("spirit." + (n + 1), String.join("|", s));
                }
                return s[2];
            }
        }
        return null;
    }

    /**
     * A spirit task offered (1) is taken (2) for its cost off 神炼值 (stat 82), with the stats 1039/1 added to the replies;
     * refused (2005, false) when 神炼值 is short. A task not offered is left as it is.
     */
    private boolean takeSpirit(List<OutPacket> replies, int id) {
        for (String[] s : records("spirit.")) {
            if (Integer.parseInt(s[0]) == id && s[2].equals("1")) {
                int cost = Integer.parseInt(s[7]);
                if (stat(82) < cost) {
                    replies.add(refusal("神炼值不足，不能领取"));
                    return false;
                }
                setStat(82, stat(82) - cost);
                spiritStatus(id, "2");
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(0, stats);
            }
        }
        return true;
    }

    /** A page of spirit tasks (spirit.N=id|name|status 0-4|map|x|y|npc|cost): {Byte 50, Short total, Byte n, (Int id, Str name, Byte status, Int map, Byte x, Byte y, Int npc)*}. */
    private void spiritTasks(OutPacket p, int page, int size) {
        List<String[]> tasks = records("spirit.");
        p.writeByte(50);
        p.writeShort(tasks.size());
        writeRows(p, page(tasks, page, size), "isbibbi");
    }

    /**
     * Travel (1145 {Byte 0, Int map, Byte x, Byte y[, Int target]}, also the scroll): the 1001 entry
     * of that map of world.properties (map. or map2.) at x, y and its units (unit. or map2.unit.),
     * then for 1145 with a target the talk with it (2027/1); {Byte 0} for a map it does not know.
     */
    private List<OutPacket> travel(OutPacket p, int map, int x, int y) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        for (String prefix : new String[] {"map.", "map2."}) {
            if (String.valueOf(map).equals(world.getProperty(prefix + "id"))) {
                world.setProperty(prefix + "startX", String.valueOf(x));
                world.setProperty(prefix + "startY", String.valueOf(y));
                replies.add(mapEntry(findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role"))), prefix));
                replies.addAll(units(prefix.equals("map.") ? "unit." : prefix + "unit."));
                return replies;
            }
        }
        p.writeByte(0);
        replies.add(p);
        return replies;
    }

    /**
     * Dungeons (1153; dungeon.N=id|colour|name|level|state|entrance map|x|y|progress lines;..|data|members
     * id:name:level:sect,..): 1 the header, 2 {Byte page, Byte size} a page, and for {Int id} 3 its
     * progress (3, then 4 its members), 5 its data, 6 the way to its entrance, 7 a reset.
     */
    private List<OutPacket> dungeon(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        replies.add(p);
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        List<String[]> dungeons = records("dungeon.");
        if (subop == 1) {
            for (String line : world.getProperty("dungeon.header").split("\\|")) {
                p.writeString(line);
            }
        } else if (subop == 2) {
            p.writeShort(dungeons.size());
            writeRows(p, page(dungeons, v.get(1), v.get(2)), "iisss");
        }
        for (int n = 0; subop > 2 && n < dungeons.size(); n++) {
            String[] d = dungeons.get(n);
            if (!d[0].equals(String.valueOf(v.get(1)))) {
                continue;
            }
            if (subop == 3) {
                String[] lines = d[8].split(";");
                p.writeString(d[2] + " " + d[4]);
                p.writeByte(lines.length);
                for (String line : lines) {
                    p.writeString(line);
                }
                String[] members = d[10].split(",");
                OutPacket team = new OutPacket(1153);
                team.writeByte(4);
                team.writeByte(members.length);
                for (String member : members) {
                    String[] f = member.split(":");
                    team.writeInt(Integer.parseInt(f[0]));
                    team.writeString(f[1]);
                    team.writeString(f[2]);
                    team.writeInt(Integer.parseInt(f[3]));
                }
                replies.add(team);
            } else if (subop == 5) {
                p.writeString(d[9]);
            } else if (subop == 6) {
                replies.addAll(travel(new OutPacket(1145), Integer.parseInt(d[5]), Integer.parseInt(d[6]), Integer.parseInt(d[7])));
            } else if (subop == 7) {
                d[4] = "未开启";
                d[8] = "尚无进度";
                world.setProperty("dungeon." + (n + 1), String.join("|", d));
            }
        }
        return replies;
    }

    /**
     * The tower (1075; tower.N=tab|id|name|score 0-2|desc, tower.max and tower.used the day's tries): 0/20
     * a tab's list, then 5/23 the tries; 1/21 {Int id} a stage's desc; 2 and 22 start (one try more, the
     * window closes); 3 the tries; 4 clears the scores.
     */
    private List<OutPacket> tower(OutPacket p, int subop, String id) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        replies.add(p);
        List<String[]> stages = records("tower.");
        if (subop == 2 || subop == 22) {
            world.setProperty("tower.used", String.valueOf(Integer.parseInt(world.getProperty("tower.used")) + 1));
        }
        p.writeByte(subop == 3 ? 5 : subop);
        if (subop == 0 || subop == 20) {
            List<String[]> tab = new ArrayList<String[]>();
            for (String[] t : stages) {
                if (t[0].equals(subop == 0 ? "1" : "2")) {
                    tab.add(t);
                }
            }
            writeRows(p, tab, subop == 0 ? "-isi_" : "-is_");
            p = new OutPacket(1075);
            replies.add(p);
            p.writeByte(subop == 0 ? 5 : 23);
        }
        if (subop == 0 || subop == 20 || subop == 3) {
            p.writeByte(Integer.parseInt(world.getProperty("tower.max")));
            p.writeByte(Integer.parseInt(world.getProperty("tower.used")));
        }
        for (int n = 0; n < stages.size(); n++) {
            String[] t = stages.get(n);
            if ((subop == 1 || subop == 21) && t[1].equals(id)) {
                p.writeInt(Integer.parseInt(id));
                p.writeString(t[4]);
            } else if (subop == 4) {
                t[3] = "0";
                world.setProperty("tower." + (n + 1), String.join("|", t));
            }
        }
        return replies;
    }

    /**
     * Challenges (1050 {Byte sub-op, Int player, Int a[, Int b]}; challenge.N=window|id|name|pos|kind 0-2|
     * sub-level|window it opens|desc, challenge.title.WINDOW, drop.N=challenge|item|name|pos|left): 30
     * {a sub-level, b window} that window's list; 31 {a id} its desc; 33 {a id} a start, which makes its
     * kind 1 (kept), answered by 32 with it; 34 {a id} its drops. Each but 34 names the window it goes to.
     */
    private void challenge(OutPacket p, int subop, int a, int b) {
        p.writeByte(subop == 33 ? 32 : subop);
        if (subop == 34) {
            List<String[]> drops = new ArrayList<String[]>();
            for (String[] d : records("drop.")) {
                if (Integer.parseInt(d[0]) == a) {
                    drops.add(d);
                }
            }
            writeRows(p, drops, "-isis");
            return;
        }
        List<String[]> list = new ArrayList<String[]>();
        List<String[]> rows = records("challenge.");
        for (int n = 0; n < rows.size(); n++) {
            String[] c = rows.get(n);
            if (subop == 30 ? Integer.parseInt(c[0]) == b : Integer.parseInt(c[1]) == a) {
                if (subop == 33) {
                    c[4] = "1";
                    world.setProperty("challenge." + (n + 1), String.join("|", c));
                }
                list.add(c);
            }
        }
        if (subop == 30) {
            p.writeInt(b);
            p.writeString(world.getProperty("challenge.title." + b, ""));
            writeRows(p, list, "-isiiii");
            return;
        }
        String[] c = list.isEmpty() ? new String[] {"0", String.valueOf(a), "", "0", "0", "0", "0", ""} : list.get(0);
        p.writeInt(Integer.parseInt(c[0]));
        p.writeInt(a);
        if (subop == 31) {
            p.writeString(c[7]);
        } else {
            p.writeByte(Integer.parseInt(c[4]));
        }
    }

    /**
     * Activities (1061; activity.title, activity.tabs names|.., activity.N=tab|id|name|time|detail): 0 the
     * title and tabs, 1 {Byte tab, Byte page, Byte size} a tab's page {Byte 1, Byte tab, Byte total, Byte n,
     * (Int id, Str name, Str time)*}, 2 {Int id} its detail {Byte 2, Int id, Str}.
     */
    private void activities(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        if (subop == 0) {
            String[] tabs = world.getProperty("activity.tabs").split("\\|");
            p.writeString(world.getProperty("activity.title"));
            p.writeByte(tabs.length);
            for (String tab : tabs) {
                p.writeString(tab);
            }
            return;
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] a : records("activity.")) {
            if (subop == 1 ? a[0].equals(String.valueOf(v.get(1))) : a[1].equals(String.valueOf(v.get(1)))) {
                rows.add(a);
            }
        }
        if (subop == 2) {
            p.writeInt(((Integer) v.get(1)).intValue());
            p.writeString(rows.isEmpty() ? "" : rows.get(0)[4]);
            return;
        }
        p.writeByte(((Byte) v.get(1)).intValue());
        p.writeByte(rows.size());
        writeRows(p, page(rows, v.get(2), v.get(3)), "-iss");
    }

    /**
     * The arena (1095; arena.rank, arena.win, arena.N=id|rank|name|score|detail, arena.summary, arenalog.N=text,
     * arena.teleport) and the offering (offering.silver, offering.crystal, offering.title, offering.desc,
     * offering.N=level|effect, offering.count): 0, 5 {Byte page, Byte size} a page; 1, 2 the records; 6 {Byte 1 silver
     * | 0 仙晶, Short} an offering, its cost off stat 50 or 52, answered by the stats 1039/1 and 7, or refused (2005,
     * false) when short; 8 the teleport's answer.
     */
    private boolean arena(OutPacket p, List<Object> v, List<OutPacket> replies) {
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop == 6 ? 7 : subop);
        if (subop == 0) {
            List<String[]> rows = records("arena.");
            p.writeShort(Integer.parseInt(world.getProperty("arena.rank")));
            p.writeInt(Integer.parseInt(world.getProperty("arena.win")));
            p.writeShort(rows.size());
            writeRows(p, page(rows, v.get(1), v.get(2)), "iisis");
        } else if (subop == 1 || subop == 8) {
            p.writeString(world.getProperty(subop == 1 ? "arena.summary" : "arena.teleport"));
        } else if (subop == 2) {
            List<String[]> log = records("arenalog.");
            p.writeByte(log.size());
            writeRows(p, log, "s");
        } else if (subop == 5) {
            List<String[]> levels = records("offering.");
            p.writeShort(Integer.parseInt(world.getProperty("offering.silver")));
            p.writeShort(Integer.parseInt(world.getProperty("offering.crystal")));
            p.writeString(world.getProperty("offering.title"));
            p.writeString(world.getProperty("offering.desc"));
            p.writeByte(levels.size());
            writeRows(p, page(levels, v.get(1), v.get(2)), "ss");
        } else if (subop == 6) {
            int key = ((Byte) v.get(1)).intValue() == 1 ? 50 : 52;
            String currency = key == 50 ? "银两" : "仙晶";
            int cost = Integer.parseInt(world.getProperty(key == 50 ? "offering.silver" : "offering.crystal"));
            if (stat(key) < cost) {
                replies.add(refusal(currency + "不足，不能拜祭"));
                return false;
            }
            setStat(key, stat(key) - cost);
            OutPacket stats = new OutPacket(1039);
            stats(stats);
            replies.add(stats);
            int count = Integer.parseInt(world.getProperty("offering.count")) + 1;
            world.setProperty("offering.count", String.valueOf(count));
            p.writeString(currency + "拜祭成功，今日已拜祭" + count + "次");
        }
        return true;
    }

    /**
     * 斗法道会 (1094; duel.used, duel.limit, duel.win, duel.N=id|rank|name|level|desc, duel.record): 0 the list,
     * 1 {Int id} a challenge (one try more, the list again), 2 {Int id, Byte row} a desc, 3 the reward shop,
     * 8 the record; false for other sub-ops (511's 4 and 5 are arenaSlots').
     */
    private boolean duel(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        List<String[]> rows = records("duel.");
        if (subop > 3 && subop != 8) {
            return false;
        }
        if (subop == 1) {
            world.setProperty("duel.used", String.valueOf(Integer.parseInt(world.getProperty("duel.used")) + 1));
            subop = 0;
        }
        p.writeByte(subop);
        if (subop == 0) {
            p.writeByte(Integer.parseInt(world.getProperty("duel.used")));
            p.writeByte(Integer.parseInt(world.getProperty("duel.limit")));
            writeRows(p, rows, "iisi_");
            p.writeByte(0);
            p.writeInt(Integer.parseInt(world.getProperty("duel.win")));
        } else if (subop == 2) {
            p.writeInt(((Integer) v.get(1)).intValue());
            String desc = "";
            for (String[] r : rows) {
                if (r[0].equals(String.valueOf(v.get(1)))) {
                    desc = r[4];
                }
            }
            p.writeString(desc);
        } else if (subop == 8) {
            p.writeString(world.getProperty("duel.record"));
        }
        return true;
    }

    /** The role's stats (1039/1): {Byte 1, Byte count, (Byte key, Int value)*} from stats.ROLE=key:value|..., then 14 race and 15 sect from its role record. */
    private void stats(OutPacket p) {
        String[] stats = world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|");
        String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role")));
        p.writeByte(1);
        p.writeByte(stats.length + 2);
        for (String stat : stats) {
            String[] kv = stat.split(":");
            p.writeByte(Integer.parseInt(kv[0]));
            p.writeInt(Integer.parseInt(kv[1]));
        }
        p.writeByte(14);
        p.writeInt(Integer.parseInt(role[4]));
        p.writeByte(15);
        p.writeInt(Integer.parseInt(role[5]));
    }

    /** The role's stats of stats.ROLE as key -> value, in their order. */
    private java.util.LinkedHashMap<Integer, Integer> roleStats() {
        java.util.LinkedHashMap<Integer, Integer> map = new java.util.LinkedHashMap<Integer, Integer>();
        for (String stat : world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|")) {
            String[] kv = stat.split(":");
            map.put(Integer.valueOf(kv[0]), Integer.valueOf(kv[1]));
        }
        return map;
    }

    /** Stores the role's stats and answers with them (1039/1). */
    private List<OutPacket> storeStats(java.util.Map<Integer, Integer> map) {
        StringBuilder text = new StringBuilder();
        for (java.util.Map.Entry<Integer, Integer> e : map.entrySet()) {
            text.append(text.length() > 0 ? "|" : "").append(e.getKey()).append(':').append(e.getValue());
        }
        world.setProperty("stats." + world.getProperty("session.role"), text.toString());
        OutPacket p = new OutPacket(1039);
        stats(p);
        List<OutPacket> replies = new ArrayList<OutPacket>();
        replies.add(p);
        return replies;
    }

    /**
     * The role's points (1128 {Int roleId, Short sub-op, Short x5 points for 33-37}): 1 adds them (out of 38) and
     * raises the totals by points.gain (total:gain per point of 33,..,37|...); 3 gives back the points spent above
     * statsbase.ROLE and keeps the totals (window 31 shows them as gains, 0 or more); 4 drops nothing held here; each is answered with the new stats 1039/1. 5 previews the seven
     * totals 41, 43-48 without storing them: {Int roleId, Short 5, Int x7}. Points beyond those left: no change.
     */
    private List<OutPacket> rolePoints(List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        if (!(v.get(0) instanceof Integer) || !String.valueOf(v.get(0)).equals(world.getProperty("session.role"))) {
            return replies;
        }
        int subop = ((Short) v.get(1)).intValue();
        java.util.LinkedHashMap<Integer, Integer> map = roleStats();
        int[] points = new int[5];
        if (subop == 3) {
            for (String stat : world.getProperty("statsbase." + v.get(0)).split("\\|")) {
                String[] kv = stat.split(":");
                points[Integer.parseInt(kv[0]) - 33] = Integer.parseInt(kv[1]) - map.get(Integer.valueOf(kv[0]));
            }
        } else if (subop == 1 || subop == 5) {
            for (int i = 0; i < 5; i++) {
                points[i] = ((Short) v.get(2 + i)).intValue();
            }
        }
        int spent = 0;
        for (int i = 0; i < 5; i++) {
            spent += points[i];
        }
        if (spent > map.get(38)) {
            points = new int[5];
            spent = 0;
        }
        map.put(38, map.get(38) - spent);
        for (int i = 0; i < 5; i++) {
            map.put(33 + i, map.get(33 + i) + points[i]);
        }
        for (String gain : subop == 3 ? new String[0] : world.getProperty("points.gain").split("\\|")) {
            String[] kv = gain.split(":");
            String[] per = kv[1].split(",");
            int key = Integer.parseInt(kv[0]);
            for (int i = 0; i < 5; i++) {
                map.put(key, map.get(key) + points[i] * Integer.parseInt(per[i]));
            }
        }
        if (subop != 5) {
            return storeStats(map);
        }
        OutPacket p = new OutPacket(1128);
        p.writeInt(((Integer) v.get(0)).intValue());
        p.writeShort(5);
        for (int key : new int[] {41, 43, 44, 45, 46, 47, 48}) {
            p.writeInt(map.get(key));
        }
        replies.add(p);
        return replies;
    }

    /** Level up (1129 {Short 3}): with experience 31 at least the need 32, level 11 rises by one, 31 drops by 32, 32 grows by a fifth and 5 points join 38; answered with the stats 1039/1 either way. */
    private List<OutPacket> levelUp(List<Object> v) {
        if (!(v.get(0) instanceof Short) || ((Short) v.get(0)).intValue() != 3) {
            return new ArrayList<OutPacket>();
        }
        java.util.LinkedHashMap<Integer, Integer> map = roleStats();
        List<OutPacket> replies = new ArrayList<OutPacket>();
        if (map.get(31) >= map.get(32)) {
            map.put(11, map.get(11) + 1);
            map.put(31, map.get(31) - map.get(32));
            map.put(32, map.get(32) * 6 / 5);
            map.put(38, map.get(38) + 5);
            achievementReached(replies);
        }
        replies.addAll(0, storeStats(map));
        return replies;
    }

    /** Auto or manual fighting (1010 {Short 36, Int 0 auto | 1 manual}): bit 1 of stat 76, answered with the stats 1039/1. */
    private List<OutPacket> fightMode(int manual) {
        java.util.LinkedHashMap<Integer, Integer> map = roleStats();
        int flags = map.containsKey(76) ? map.get(76) : 0;
        map.put(76, manual == 1 ? flags | 1 : flags & ~1);
        return storeStats(map);
    }

    /** 神通 (1039/2 {Byte 2, Int roleId}) from divine.ROLE=v1|...: {Byte 2, Int roleId, Int x10 (x12 for another role)}. */
    private OutPacket divinePower(OutPacket p, int role) {
        p.writeByte(2);
        p.writeInt(role);
        for (String value : world.getProperty("divine." + role, "0|0|0|0|0|0|0|0|0|0|0|0").split("\\|")) {
            p.writeInt(Integer.parseInt(value));
        }
        return p;
    }

    /** The role's status effects status.ROLE.N=id|name|description|seconds: 1065 {Byte 0, Byte count, (Int id, Str name, Str description, Int seconds)*}. */
    private OutPacket statusEffects() {
        return listPush(1065, 0, records("status." + world.getProperty("session.role") + "."), "issi");
    }

    /** Cancelling a status effect (1065 {Byte 3, Int id}): it leaves status.ROLE.N; {Byte 3, Int id}. */
    private boolean cancelStatus(OutPacket p, List<Object> v) {
        String prefix = "status." + world.getProperty("session.role") + ".";
        List<String[]> states = records(prefix);
        for (String[] st : states) {
            if (((Byte) v.get(0)).intValue() == 3 && st[0].equals(String.valueOf(v.get(1)))) {
                states.remove(st);
                storeRecords(prefix, states);
                p.writeByte(3);
                p.writeInt(Integer.parseInt(st[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * The role's skills, pushed on entering the map, from skill.N=name|id|kind|level|icon|mp cost|hp cost|flags|slot|
     * cost digits|rank|max level|text: 1103 {Byte 0, Byte count, (Str name, Int id, Byte kind, Byte level, Int icon,
     * Short mp, Short hp, Int flags, Byte slot, Byte cost, Byte rank, Byte max level)*}.
     */
    private OutPacket skills() {
        return listPush(1103, 0, records("skill."), "sibbihhibbbb");
    }

    private String[] findSkill(Object id) {
        for (String[] k : records("skill.")) {
            if (k[1].equals(String.valueOf(id))) {
                return k;
            }
        }
        return null;
    }

    /** A skill's text (1103 {Byte 1, Int id, Byte rank}): {Byte 1, Int id, Str text}. */
    private boolean skillText(OutPacket p, List<Object> v) {
        String[] skill = findSkill(v.get(1));
        if (((Byte) v.get(0)).intValue() != 1 || skill == null) {
            return false;
        }
        p.writeByte(1);
        p.writeInt(Integer.parseInt(skill[1]));
        p.writeString(skill[12]);
        return true;
    }

    /**
     * A skill used on the map (1031 {Int 0, Int 0, Short 2, Int skillId, Byte 0}): its mp and hp costs come off the
     * role's (current; the maxima are stats 41 and 43): {Short 2, Int skillId, Int hp, Int maxHp, Int mp, Int maxMp}.
     */
    private boolean useSkill(OutPacket p, List<Object> v) {
        String[] skill = findSkill(v.get(3));
        if (skill == null) {
            return false;
        }
        int hp = current("hp", stat(41)) - Integer.parseInt(skill[6]);
        int mp = current("mp", stat(43)) - Integer.parseInt(skill[5]);
        world.setProperty("session.hp", String.valueOf(hp));
        world.setProperty("session.mp", String.valueOf(mp));
        p.writeShort(2);
        p.writeInt(Integer.parseInt(skill[1]));
        p.writeInt(hp);
        p.writeInt(stat(41));
        p.writeInt(mp);
        p.writeInt(stat(43));
        return true;
    }

    /**
     * The arena skill slots (1094 {Byte 4} the role's, {Byte 5} its pet's; with {Byte count, Int x count} after the
     * sub-op they are stored first) from arena.ROLE.4 / arena.ROLE.5=id,id,id: {Byte 4|5, Byte count, (Int skillId)*}.
     */
    private boolean arenaSlots(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        if (subop != 4 && subop != 5) {
            return false;
        }
        String key = "arena." + world.getProperty("session.role") + "." + subop;
        if (v.size() > 2) {
            StringBuilder ids = new StringBuilder();
            for (Object id : v.subList(2, v.size())) {
                ids.append(ids.length() > 0 ? "," : "").append(id);
            }
            world.setProperty(key, ids.toString());
        }
        String[] ids = world.getProperty(key, "0,0,0").split(",");
        p.writeByte(subop);
        p.writeByte(ids.length);
        for (String id : ids) {
            p.writeInt(Integer.parseInt(id));
        }
        return true;
    }

    /**
     * 修真, pushed on entering the map: 1071 {Byte 1, Str realm (string 53), Byte count, (Byte learned, Int id, Byte element
     * 1-5 | 6 needs a target element, Str name, Int icon, Int cost, Byte level, Byte requirement flag, Str requirement)*}
     * from spirit.realm and spiritskill.N=learned|id|element|name|icon|cost|level|flag|requirement|effect text.
     */
    private OutPacket spiritSkills() {
        OutPacket p = new OutPacket(1071);
        List<String[]> skills = records("spiritskill.");
        p.writeByte(1);
        p.writeString(world.getProperty("spirit.realm"));
        writeRows(p, skills, "bibsiibbs");
        return p;
    }

    /**
     * 修真 requests: 1071 {Byte 2, Int id, Byte element 0 own | 1-5} uses a learned skill, its cost (for a skill of
     * element 6: 相生 half, 相克 three halves) coming off the element's power (stat 64 + 2 * (element - 1), the own
     * element being stat 74): answered with the stats 1039/1 and {Byte 4}, or refused (2005) when the power is
     * short; {Byte 3, Int id} its effect text {Byte 3, Int id, Str text}.
     */
    private List<OutPacket> spirit(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        String[] skill = null;
        for (String[] k : records("spiritskill.")) {
            if (k[1].equals(String.valueOf(v.get(1)))) {
                skill = k;
            }
        }
        int subop = ((Byte) v.get(0)).intValue();
        if (skill == null || subop != 2 && subop != 3) {
            return replies;
        }
        p.writeByte(subop);
        p.writeInt(Integer.parseInt(skill[1]));
        if (subop == 3) {
            p.writeString(skill[9]);
            replies.add(p);
            return replies;
        }
        java.util.LinkedHashMap<Integer, Integer> map = roleStats();
        int element = ((Byte) v.get(2)).intValue();
        int key = 64 + 2 * ((element == 0 ? map.get(74) : element) - 1);
        int cost = Integer.parseInt(skill[5]);
        if (skill[2].equals("6")) { // half for the element the own one feeds (金生水), half more for the one it overcomes (金克木)
            int own = map.get(74);
            cost = new int[] {0, 3, 4, 2, 5, 1}[own] == element ? cost / 2
                    : new int[] {0, 2, 5, 4, 1, 3}[own] == element ? cost * 3 / 2 : cost;
        }
        if (skill[0].equals("0") || map.get(key) < cost) {
            replies.add(refusal(skill[3] + (skill[0].equals("0") ? "尚未领悟" : "需要灵力" + cost + "，现有" + map.get(key))));
            return replies;
        }
        map.put(key, map.get(key) - cost);
        replies.addAll(storeStats(map));
        OutPacket done = new OutPacket(1071);
        done.writeByte(4);
        replies.add(done);
        return replies;
    }

    /**
     * 声望 (window 322, 1081; rep.N=tab|id|number|name|value|detail|actions): {Byte 0, Byte panel} the tabs {Byte 0,
     * Byte count, Str name*, Byte 1, Str title}; {Byte 1, Byte tab, Byte panel} the tab's line {Byte 1, Int tab, Int 0,
     * Str label, Str "", Str total}; {Byte 2, Byte page, Byte size, Byte tab, Byte panel} its rows {Byte 2, Short total,
     * Byte count, Byte tab, (Int id, Int number, Str name, Str value, Str detail, Str actions, Str "", Int 0, Str "",
     * Str "")*}; {Byte 4, Int 3220000 + panel, Byte tab, Int id, Byte action} 兑换 spends 100 of the row's value (not
     * below 0) and is answered with the row {Byte 7, Byte tab, row}, then the tab's line with its new total.
     */
    private List<OutPacket> reputation(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        String[] tabs = world.getProperty("reputation.tabs").split("_");
        List<String[]> rows = records("rep.");
        p.writeByte(subop == 4 ? 7 : subop);
        if (subop == 0) {
            p.writeByte(tabs.length);
            for (String tab : tabs) {
                p.writeString(tab);
            }
            p.writeByte(1);
            p.writeString(world.getProperty("reputation.title"));
        } else if (subop == 1) {
            int tab = ((Byte) v.get(1)).intValue();
            int total = 0;
            for (String[] r : rows) {
                total += r[0].equals(String.valueOf(tab)) ? Integer.parseInt(r[4]) : 0;
            }
            p.writeInt(tab);
            p.writeInt(0);
            p.writeString(tabs[tab] + "声望合计");
            p.writeString("");
            p.writeString(String.valueOf(total));
        } else if (subop == 2) {
            int tab = ((Byte) v.get(3)).intValue();
            List<String[]> shown = new ArrayList<String[]>();
            for (String[] r : rows) {
                if (r[0].equals(String.valueOf(tab))) {
                    shown.add(r);
                }
            }
            p.writeShort(shown.size());
            p.writeByte(shown.size());
            p.writeByte(tab);
            for (String[] r : shown) {
                writeReputation(p, r);
            }
        } else if (subop == 4) {
            for (int i = 0; i < rows.size(); i++) {
                String[] r = rows.get(i);
                if (r[1].equals(String.valueOf(v.get(3)))) {
                    r[4] = String.valueOf(Math.max(0, Integer.parseInt(r[4]) - 100));
                    storeRecords("rep.", rows);
                    p.writeByte(Integer.parseInt(r[0]));
                    writeReputation(p, r);
                    replies.add(p);
                    replies.addAll(reputation(new OutPacket(1081), java.util.Arrays.<Object>asList((byte) 1, Byte.valueOf(r[0]))));
                }
            }
            return replies;
        } else {
            return replies;
        }
        replies.add(p);
        return replies;
    }

    private static void writeReputation(OutPacket p, String[] r) {
        p.writeInt(Integer.parseInt(r[1]));
        p.writeInt(Integer.parseInt(r[2]));
        p.writeString(r[3]);
        p.writeString(r[4]);
        p.writeString(r[5]);
        p.writeString(r[6]);
        p.writeString("");
        p.writeInt(0);
        p.writeString("");
        p.writeString("");
    }

    /**
     * 成就 (window 334, 1073; achv.N=id|kind|name|current|max|single|text, achvreward.N=id|n|name|need|claimed|text,
     * achievement.score): {Byte 0|3, Byte page, Byte size, Byte tab} a page {Byte 0|3, Byte tab, Byte total, Byte count,
     * rows}, tab 0 rows (Int id, Int kind, Str name, Int current, Int max, Int single, Str "") after the score {Byte 1,
     * Short score}, tab 1 rows (Int id, Int n, Str name, Int need, Int claimed, Str ""); {Byte 2, Int kind, Byte tab}
     * and {Byte 5, Int id, Byte tab} a row's text {Byte 2|5, Byte tab, Int id, Str text}; {Byte 4, Int id, Byte 1} claims
     * a reward whose need the score reaches: {Byte 4, Byte 1, Int id, Byte claimed}.
     */
    private List<OutPacket> achievements(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        List<String[]> done = records("achv.");
        List<String[]> rewards = records("achvreward.");
        int score = Integer.parseInt(world.getProperty("achievement.score"));
        if (subop == 0 || subop == 3) {
            List<String[]> rows = subop == 0 ? done : rewards;
            if (subop == 0) {
                OutPacket points = new OutPacket(1073);
                points.writeByte(1);
                points.writeShort(score);
                replies.add(points);
            }
            p.writeByte(subop);
            p.writeByte(((Byte) v.get(3)).intValue());
            p.writeByte(rows.size());
            writeRows(p, page(rows, v.get(1), v.get(2)), subop == 0 ? "iisiii_" : "iisii_");
        } else if (subop == 2 || subop == 5) {
            String[] row = null;
            for (String[] r : subop == 2 ? done : rewards) {
                row = r[subop == 2 ? 1 : 0].equals(String.valueOf(v.get(1))) ? r : row;
            }
            if (row == null) {
                return replies;
            }
            p.writeByte(subop);
            p.writeByte(((Byte) v.get(2)).intValue());
            p.writeInt(Integer.parseInt(row[0]));
            p.writeString(row[subop == 2 ? 6 : 5]);
        } else if (subop == 4) {
            String[] claimed = null;
            for (String[] r : rewards) {
                claimed = r[0].equals(String.valueOf(v.get(1))) && r[4].equals("0") && Integer.parseInt(r[3]) <= score ? r : claimed;
            }
            if (claimed == null) {
                return replies;
            }
            claimed[4] = "1";
            storeRecords("achvreward.", rewards);
            p.writeByte(4);
            p.writeByte(1);
            p.writeInt(Integer.parseInt(claimed[0]));
            p.writeByte(1);
        } else {
            return replies;
        }
        replies.add(p);
        return replies;
    }

    /** A level up counts in the achievement of kind 1 and adds 10 to the score; a reward it makes claimable is told by the push 1201 {Byte 2}. */
    private void achievementReached(List<OutPacket> replies) {
        List<String[]> done = records("achv.");
        for (String[] r : done) {
            if (r[1].equals("1")) {
                r[3] = String.valueOf(Integer.parseInt(r[3]) + 1);
            }
        }
        storeRecords("achv.", done);
        int score = Integer.parseInt(world.getProperty("achievement.score")) + 10;
        world.setProperty("achievement.score", String.valueOf(score));
        for (String[] r : records("achvreward.")) {
            if (r[4].equals("0") && Integer.parseInt(r[3]) <= score && Integer.parseInt(r[3]) > score - 10) {
                OutPacket flag = new OutPacket(1201);
                flag.writeByte(2);
                replies.add(flag);
                return;
            }
        }
    }

    /**
     * 福缘 (window 338, 1054; bless.N=id|name|tier|options|text, blessing.value, stat 24 the tier, 49 仙石): {Byte 0, Byte
     * page, Byte size} a page of the list {Byte 0, Str title, Byte total, Byte count, (Int id, Str name, Int tier, Str
     * options, Str "")*} after the value line {Byte 1, Str text}; {Byte 3, Int id} a row's text {Byte 3, Int id, Str text};
     * {Byte 4} 补充福缘 adds 100 for 10 仙石; {Byte 5} 快捷升阶 raises the value past the next tier (5000, 15000) for a
     * tenth of the gap in 仙石; {Byte 2, Int 338, Byte 0, Int id, Byte option} an option of a row the role's tier
     * reaches adds 50. Each change is answered with the stats 1039/1, {Byte 6} (the list is dropped), the value line and
     * the list again; short of 仙石: the value line alone; short of tier: the value line and {Byte 3, Int id, Str
     * blessing.refused}.
     */
    private boolean blessing(OutPacket p, List<Object> v, List<OutPacket> replies) {
        int subop = ((Byte) v.get(0)).intValue();
        List<String[]> rows = records("bless.");
        if (subop == 3) {
            for (String[] r : rows) {
                if (r[0].equals(String.valueOf(v.get(1)))) {
                    p.writeByte(3);
                    p.writeInt(Integer.parseInt(r[0]));
                    p.writeString(r[4]);
                    return true;
                }
            }
            return false;
        }
        java.util.LinkedHashMap<Integer, Integer> map = roleStats();
        int value = Integer.parseInt(world.getProperty("blessing.value"));
        int gain = 0;
        int price = 0;
        if (subop == 4) {
            gain = 100;
            price = 10;
        } else if (subop == 5) {
            gain = (value < 5000 ? 5001 : value < 15000 ? 15001 : value) - value;
            price = gain / 10;
        } else if (subop == 2) {
            for (String[] r : rows) {
                gain = r[0].equals(String.valueOf(v.get(3))) && Integer.parseInt(r[2]) <= map.get(24) ? 50 : gain;
            }
        } else if (subop != 0) {
            return false;
        }
        boolean changed = gain > 0 && map.get(49) >= price;
        if (changed) {
            value += gain;
            world.setProperty("blessing.value", String.valueOf(value));
            map.put(49, map.get(49) - price);
            map.put(24, value > 15000 ? 3 : value > 5000 ? 2 : 1);
            replies.addAll(storeStats(map));
            OutPacket clear = new OutPacket(1054);
            clear.writeByte(6);
            replies.add(clear);
        }
        OutPacket line = new OutPacket(1054);
        line.writeByte(1);
        line.writeString("福缘值：" + value + "  仙石：" + map.get(49));
        replies.add(line);
        if (subop == 2 && !changed) {
            p.writeByte(3); // refused: the reason as the row's text, which the window shows
            p.writeInt(((Integer) v.get(3)).intValue());
            p.writeString(world.getProperty("blessing.refused"));
            return true;
        }
        if (subop != 0 && !changed) {
            return false;
        }
        p.writeByte(0);
        p.writeString(world.getProperty("blessing.title"));
        p.writeByte(rows.size());
        writeRows(p, subop == 0 ? page(rows, v.get(1), v.get(2)) : rows, "isis_");
        return true;
    }

    /**
     * 秘石阁 (window 510, 1093; pavilion.level, .free, .cost, .mask, .found; pavilionloot.N=template|name|icon|price):
     * {Byte 0} the state {Byte 0, Int level, Int free, Int found item id, Int icon, Str name, Int price, Short mask of the
     * cut stones, Int 1 once all nine are cut, Int cost}; {Byte 1, Byte slot} 切开 cuts a stone (a free cut, or cost 仙石)
     * and finds loot slot % count + 1; {Byte 2} 出售 sells the find for its price in 仙石; {Byte 3} 收取 puts it in the
     * bag (pushed); {Byte 4} 下一层 goes up a level with uncut stones. Each is answered with the state; a cut without free
     * cuts or 仙石 leaves it unchanged.
     */
    private List<OutPacket> pavilion(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        java.util.LinkedHashMap<Integer, Integer> map = roleStats();
        int level = Integer.parseInt(world.getProperty("pavilion.level"));
        int free = Integer.parseInt(world.getProperty("pavilion.free"));
        int cost = Integer.parseInt(world.getProperty("pavilion.cost"));
        int mask = Integer.parseInt(world.getProperty("pavilion.mask"));
        int found = Integer.parseInt(world.getProperty("pavilion.found"));
        List<String[]> loot = records("pavilionloot.");
        if (subop == 1 && found == 0 && (mask & 1 << ((Byte) v.get(1)).intValue()) == 0 && (free > 0 || map.get(49) >= cost)) {
            int slot = ((Byte) v.get(1)).intValue();
            mask |= 1 << slot;
            if (free > 0) {
                free--;
            } else {
                map.put(49, map.get(49) - cost);
                replies.addAll(storeStats(map));
            }
            found = slot % loot.size() + 1;
        } else if (subop == 2 && found > 0) {
            map.put(49, map.get(49) + Integer.parseInt(loot.get(found - 1)[3]));
            replies.addAll(storeStats(map));
            found = 0;
        } else if (subop == 3 && found > 0) {
            List<String[]> items = records("item.");
            int id = Integer.parseInt(world.getProperty("nextItemId"));
            world.setProperty("nextItemId", String.valueOf(id + 1));
            String[] l = loot.get(found - 1);
            items.add(new String[] {String.valueOf(id), l[0], l[1], "1", "1", "0", "0"});
            storeRecords("item.", items);
            replies.add(bag());
            found = 0;
        } else if (subop == 4 && mask == 511) {
            level++;
            mask = 0;
            free = 3;
        }
        world.setProperty("pavilion.level", String.valueOf(level));
        world.setProperty("pavilion.free", String.valueOf(free));
        world.setProperty("pavilion.mask", String.valueOf(mask));
        world.setProperty("pavilion.found", String.valueOf(found));
        String[] l = found > 0 ? loot.get(found - 1) : new String[] {"0", "", "0", "0"};
        p.writeByte(0);
        p.writeInt(level);
        p.writeInt(free);
        p.writeInt(found > 0 ? 7300 + found : 0);
        p.writeInt(Integer.parseInt(l[2]));
        p.writeString(l[1]);
        p.writeInt(Integer.parseInt(l[3]));
        p.writeShort(mask);
        p.writeInt(mask == 511 ? 1 : 0);
        p.writeInt(cost);
        replies.add(p);
        return replies;
    }

    /**
     * A mail: {Byte 14, Int id, Int item, Byte mode 1, Int template, Short icon (icon.TEMPLATE), Str "namexcount",
     * Str time, Str expiry, Str "sender_title", Byte 0}, with item 0, template 0, icon 0 and name "" when it has no
     * attachment (mail.N's item fields).
     */
    private boolean readMail(OutPacket p, int id) {
        for (String[] m : records("mail.")) {
            if (Integer.parseInt(m[0]) == id) {
                boolean attached = m.length > 6;
                p.writeByte(14);
                p.writeInt(id);
                p.writeInt(attached ? Integer.parseInt(m[6]) : 0);
                p.writeByte(attached ? 1 : 0);
                p.writeInt(attached ? Integer.parseInt(m[7]) : 0);
                p.writeShort(attached ? Integer.parseInt(world.getProperty("icon." + m[7], "0")) : 0);
                p.writeString(attached ? m[8] + "x" + m[9] : "");
                p.writeString(m[3]);
                p.writeString(m[4]);
                p.writeString(m[1] + "_" + m[2]);
                p.writeByte(0);
                return true;
            }
        }
        return false;
    }

    /** One of the item is used up (1009/4): its count drops and the last one leaves the bag. */
    private boolean useItem(int id) {
        List<String[]> items = records("item.");
        for (int i = 0; i < items.size(); i++) {
            String[] item = items.get(i);
            if (Integer.parseInt(item[0]) == id) {
                item[3] = String.valueOf(Integer.parseInt(item[3]) - 1);
                if (item[3].equals("0")) {
                    items.remove(i);
                }
                storeRecords("item.", items);
                return true;
            }
        }
        return false;
    }

    /** The friend list, pushed on entering the map: {Byte 0, Byte count, (Int id, Str name, Byte online, Int level)*}. */
    private OutPacket friends() {
        return listPush(1019, 0, records("friend."), "isbi");
    }

    /** The bag, pushed on entering the map: {Byte 0, Short capacity, Byte count, (Int id, Int template, Str name, Short count, Short stack, Byte list, Int flags, Int price a sale pays, Int rule bits)*}. */
    private OutPacket bag() {
        List<String[]> items = new ArrayList<String[]>();
        for (String[] item : records("item.")) {
            items.add((String.join("|", item) + "|" + salePrice(item[1]) + "|" + world.getProperty("rules." + item[1], "0")).split("\\|"));
        }
        OutPacket p = new OutPacket(1009);
        p.writeByte(0);
        p.writeShort(Integer.parseInt(world.getProperty("bag.capacity")));
        writeRows(p, items, "iishhbiii");
        return p;
    }

    /** Whether a bag item or a worn piece is made from the template: the client names an item's details by it. */
    private boolean held(String template) {
        List<String[]> all = records("item.");
        all.addAll(records("equip."));
        for (String[] r : all) {
            if (r[1].equals(template)) {
                return true;
            }
        }
        return false;
    }

    /** What selling one of a template pays: its goods price in shop 0 (the NPCs' silver shop), else 1. */
    private int salePrice(String template) {
        int price = 1;
        for (String[] g : records("goods.")) {
            if (g[0].equals("0") && g[1].equals(template)) {
                price = Integer.parseInt(g[2]);
            }
        }
        return price;
    }

    /** The worn gear, pushed on entering the map and after each change: {Byte 1, Byte count, (Int template, Byte slot, Str maker, Byte level, Int id, Short status, Str name, Int flags, Int icon)*}. */
    private OutPacket equipment() {
        List<String[]> worn = records("equip.");
        OutPacket p = new OutPacket(1009);
        p.writeByte(1);
        p.writeByte(worn.size());
        for (String[] e : worn) {
            writeGear(p, e);
            p.writeString(e[2]);
            p.writeInt(e.length > 7 ? Integer.parseInt(e[7]) : 0);
            p.writeInt(Integer.parseInt(world.getProperty("icon." + e[1], "0")));
        }
        return p;
    }

    /** One slot of EquipPanel's layout: Int template, Byte slot, Str maker, Byte level, Int id, Short status. */
    private static void writeGear(OutPacket p, String[] e) {
        p.writeInt(Integer.parseInt(e[1]));
        p.writeByte(Integer.parseInt(e[3]));
        p.writeString(e[4]);
        p.writeByte(Integer.parseInt(e[5]));
        p.writeInt(Integer.parseInt(e[0]));
        p.writeShort(Integer.parseInt(e[6]));
    }

    /**
     * Worn gear requests (1009 {Short 5, Int bag item} wear, {Short 6, Int id} take off, {Short 76, Int id} unseal,
     * {Short 65} teleport): the piece moves between item.N and equip.N (the piece worn in the same slot goes to the
     * bag) and the bag and worn gear are pushed again; unsealing clears flag 32; teleporting (flag 64) brings the
     * role back to the map's start (1001) with its units. False for other sub-ops and unknown ids.
     */
    private boolean wornGear(int subop, List<Object> v, List<OutPacket> replies) {
        List<String[]> items = records("item.");
        List<String[]> worn = records("equip.");
        if (subop == 65) {
            replies.add(mapEntry(findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role"))), "map."));
            replies.addAll(units("unit."));
            return true;
        }
        if (subop != 5 && subop != 6 && subop != 76) {
            return false;
        }
        String id = String.valueOf(v.get(1));
        String[] piece = null;
        for (String[] e : subop == 5 ? items : worn) {
            if (e[0].equals(id)) {
                piece = e;
            }
        }
        if (piece == null) {
            return false;
        }
        if (subop == 76) {
            piece[7] = String.valueOf(Integer.parseInt(piece[7]) & ~32);
        } else if (subop == 6) {
            worn.remove(piece);
            items.add(new String[] {piece[0], piece[1], piece[2], "1", "1", "0", piece.length > 7 ? piece[7] : "0"});
        } else {
            int template = Integer.parseInt(piece[1]);
            String slot = String.valueOf(template / 100000 % 100);
            items.remove(piece);
            for (String[] e : new ArrayList<String[]>(worn)) {
                if (e[3].equals(slot)) {
                    worn.remove(e);
                    items.add(new String[] {e[0], e[1], e[2], "1", "1", "0", e.length > 7 ? e[7] : "0"});
                }
            }
            worn.add(new String[] {piece[0], piece[1], piece[2], slot, "", "0", "0", piece[6]});
        }
        storeRecords("item.", items);
        storeRecords("equip.", worn);
        replies.add(bag());
        replies.add(equipment());
        return true;
    }

    /** Writes the records back under prefix1, prefix2, ..., dropping the numbers past the last. */
    private void storeRecords(String prefix, List<String[]> list) {
        for (int i = 1; world.getProperty(prefix + i) != null; i++) {
            world.remove(prefix + i);
        }
        for (int i = 0; i < list.size(); i++) {
            world.setProperty(prefix + (i + 1), String.join("|", list.get(i)));
        }
    }

    /** A role's title rows (1087 {Byte 0|1, Int roleId}) from title.ROLE.N=icon|n|text: {Byte sub-op, Int roleId, Byte count, (Int icon, Int n, Str text)*}. */
    private void titles(OutPacket p, int subop, int role) {
        List<String[]> rows = records("title." + role + ".");
        p.writeByte(subop);
        p.writeInt(role);
        writeRows(p, rows, "iis");
    }

    /**
     * Another role's gear and details (1303 {Byte 1, Int id} from the map, {Byte 2, Int id[, Str name]} from a list,
     * {Byte 3, Int id} from the arena), from its unit.N (else person: name, level and sect; the rank from its duel.N)
     * and profile.ID=spouse|teacher|rank|race|sect|popularity|look records and its worn gear equip.ID.N:
     * 1303/1 {Byte 1, Int id, Str spouse, Int seal slots, Byte count, slots*, Str teacher, Int rank}; 1303/2 and 3
     * {Byte sub-op, Int id, Int level, Int 0, Str name, Int 0, Str guild, Int level, Int popularity, Int race,
     * Int sect, Int team, Int 0 x5, Int look, Str spouse, Int seal slots, Byte count, slots*, Str teacher, Int rank},
     * a slot being EquipPanel's six values (writeGear) and the icon (icon.TEMPLATE).
     */
    private void viewRole(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        String[] unit = findUnit(String.valueOf(v.get(1)));
        for (String[] u : records("unit.")) {
            if (unit == null && v.size() > 2 && u[2].equals(v.get(2))) {
                unit = u;
            }
        }
        String[] who = person(String.valueOf(v.get(1)));
        if (unit == null) {
            unit = new String[] {"1", String.valueOf(v.get(1)), who[0], "0", "0", who[1]};
        }
        String rank = "0";
        for (String[] d : records("duel.")) {
            rank = d[0].equals(unit[1]) ? d[1] : rank;
        }
        String[] profile = world.getProperty("profile." + unit[1], "无|无|" + rank + "|1|" + who[2] + "|0|0").split("\\|");
        p.writeByte(subop);
        p.writeInt(Integer.parseInt(unit[1]));
        if (subop != 1) {
            p.writeInt(Integer.parseInt(unit[5]));
            p.writeInt(0);
            p.writeString(unit[2]);
            p.writeInt(0);
            p.writeString("");
            p.writeInt(Integer.parseInt(unit[5]));
            p.writeInt(Integer.parseInt(profile[5]));
            p.writeInt(Integer.parseInt(profile[3]));
            p.writeInt(Integer.parseInt(profile[4]));
            for (int i = 0; i < 6; i++) {
                p.writeInt(0);
            }
            p.writeInt(Integer.parseInt(profile[6]));
        }
        p.writeString(profile[0]);
        p.writeInt(0);
        List<String[]> worn = records("equip." + unit[1] + ".");
        p.writeByte(worn.size());
        for (String[] e : worn) {
            writeGear(p, e);
            p.writeInt(Integer.parseInt(world.getProperty("icon." + e[1], "0")));
        }
        p.writeString(profile[1]);
        p.writeInt(Integer.parseInt(profile[2]));
    }

    /** The pets, pushed on entering the map: 1130 {Byte 0, Byte count, (Int id, Int template, Str name, Byte n, (Byte key, Int value)*n)*}. */
    private OutPacket pets() {
        List<String[]> pets = records("pet.");
        OutPacket p = new OutPacket(1130);
        p.writeByte(0);
        p.writeByte(pets.size());
        for (String[] pet : pets) {
            p.writeInt(Integer.parseInt(pet[0]));
            p.writeInt(Integer.parseInt(pet[1]));
            p.writeString(pet[2]);
            petStats(p, pet);
        }
        return p;
    }

    /**
     * The shop menu (windows 340-343): 1067/0 {Byte 0, Int level, Str title, Byte count, (Int entry id, Str name)*}
     * from shopmenu.N=menu value|entry id|name[|window|value], 1067/2 {Byte 2, Int level, Str title}, and 1067/1 (an
     * entry chosen) {Byte 1, Short window, Int value}: the window the entry names (7 and the entry id by default).
     */
    private void shopMenu(OutPacket p, int subop, int level, int value) {
        p.writeByte(subop);
        if (subop == 1) {
            for (String[] e : records("shopmenu.")) {
                if (Integer.parseInt(e[1]) == value) {
                    p.writeShort(e.length > 3 ? Integer.parseInt(e[3]) : 7);
                    p.writeInt(e.length > 3 ? Integer.parseInt(e[4]) : value);
                }
            }
            return;
        }
        p.writeInt(level);
        p.writeString(world.getProperty("shopmenu.title." + value, world.getProperty("shopmenu.title")));
        if (subop != 0) {
            return;
        }
        List<String[]> entries = new ArrayList<String[]>();
        for (String[] e : records("shopmenu.")) {
            if (Integer.parseInt(e[0]) == value) {
                entries.add(e);
            }
        }
        writeRows(p, entries, "-is");
    }

    /**
     * A shop's goods (1033/7; kind 0, from a shop window of value 0, asks for the silver shop 0 of whichever NPC):
     * {Byte 7, Int shop, Int count, Int page, Int total, Byte kind, Byte currency 0 silver |
     * 1 crystal | 2 stone, (Int template, Int price, Str name, Byte kind, Short stack, Short level, Int id)*, Str shop name}
     * from goods.N=shop|template|price|name|kind|stack|level|id; one page holds them all. The shop is named by its
     * menu entry (shopmenu.N with the id shop + kind; the silver shop's is entry 0).
     */
    private void goods(OutPacket p, int shop, int kind) {
        List<String[]> goods = new ArrayList<String[]>();
        for (String[] g : records("goods.")) {
            if (Integer.parseInt(g[0]) == (kind == 0 ? 0 : shop)) {
                goods.add(g);
            }
        }
        p.writeByte(7);
        p.writeInt(shop);
        p.writeInt(goods.size());
        p.writeInt(0);
        p.writeInt(goods.size());
        p.writeByte(kind);
        p.writeByte(kind == 0 ? 0 : shop / 1000 % 2 != 0 ? 1 : 2);
        for (String[] g : goods) {
            p.writeInt(Integer.parseInt(g[1]));
            p.writeInt(Integer.parseInt(g[2]));
            p.writeString(g[3]);
            p.writeByte(Integer.parseInt(g[4]));
            p.writeShort(Integer.parseInt(g[5]));
            p.writeShort(Integer.parseInt(g[6]));
            p.writeInt(Integer.parseInt(g[7]));
        }
        String title = "";
        for (String[] e : records("shopmenu.")) {
            if (Integer.parseInt(e[1]) == (kind == 0 ? 0 : shop) + kind) {
                title = e[2];
            }
        }
        p.writeString(title);
    }

    /**
     * Buying (1100 action 1, value = the goods id, extra = how many) takes the price from the shop's currency (silver,
     * stat 50, in shop 0; 仙晶, stat 52, in an odd thousand; 仙石, stat 49, in an even one) and puts the goods in the
     * bag as a new item: the bag push, the stats (1039/1), then 1033 {Byte 1} (7 redraws the balance); too little
     * is refused (2005, a label).
     */
    private void buy(List<OutPacket> replies, int goodsId, int count) {
        for (String[] g : records("goods.")) {
            int shop = Integer.parseInt(g[0]);
            int currency = shop == 0 ? 50 : shop / 1000 % 2 != 0 ? 52 : 49;
            if (Integer.parseInt(g[7]) != goodsId) {
                continue;
            }
            if (Integer.parseInt(g[2]) * count > stat(currency)) {
                replies.add(refusal((currency == 50 ? "银两" : currency == 52 ? "仙晶" : "仙石") + "不足"));
                return;
            }
            setStat(currency, stat(currency) - Integer.parseInt(g[2]) * count);
            int n = records("item.").size() + 1;
            int id = Integer.parseInt(world.getProperty("nextItemId"));
            world.setProperty("nextItemId", String.valueOf(id + 1));
            world.setProperty("item." + n, id + "|" + g[1] + "|" + g[3] + "|" + count + "|" + g[5] + "|0|0");
            replies.add(bag());
            OutPacket stats = new OutPacket(1039);
            stats(stats);
            replies.add(stats);
            OutPacket refresh = new OutPacket(1033);
            refresh.writeByte(1);
            replies.add(refresh);
        }
    }

    /** A refusal the client shows as a label: 2005 {Str text, Str "", Str ""}, which also ends a wait. */
    private static OutPacket refusal(String text) {
        OutPacket p = new OutPacket(2005);
        p.writeString(text);
        p.writeString("");
        p.writeString("");
        return p;
    }

    /**
     * An item's details (1032 {Byte 2, Int id}), of a bag item, a worn piece or a shop's goods, also of another role's
     * worn piece (1032 {Byte 3, Int id, Int role}, equip.ROLE.N) and of expired goods (1032 {Byte 6, Int item id}):
     * {Byte sub-op, Int template, Short icon 0, Str lines joined by "_"}, the first line following the name (the count),
     * then the count, level and maker, price or days left, then itemtext.TEMPLATE.
     */
    private boolean itemInfo(OutPacket p, List<Object> v) {
        int subop = v.get(0) instanceof Byte ? ((Byte) v.get(0)).intValue() : 0;
        String id = String.valueOf(v.get(1));
        String lines = null;
        String template = null;
        for (String[] item : records("item.")) {
            if (subop == 2 && item[0].equals(id)) {
                template = item[1];
                lines = "x" + item[3] + "_数量：" + item[3] + "/" + item[4];
            }
        }
        for (String[] e : records(subop == 3 ? "equip." + v.get(2) + "." : "equip.")) {
            if ((subop == 2 || subop == 3) && e[0].equals(id)) {
                template = e[1];
                lines = (held(e[1]) ? "" : e[2]) + "_等级：" + e[5] + "_制造者：" + e[4];
            }
        }
        for (String[] g : records("goods.")) {
            if (subop == 2 && g[7].equals(id)) {
                template = g[1];
                lines = (held(g[1]) ? "" : g[3]) + "_价格：" + g[2];
            }
        }
        for (String[] r : records("expired.")) {
            if (subop == 6 && r[5].equals(id)) {
                template = r[2];
                lines = (held(r[2]) ? "" : r[3]) + "_剩余：" + r[4] + "天";
            }
        }
        if (template == null) {
            return false;
        }
        p.writeByte(subop);
        p.writeInt(Integer.parseInt(template));
        p.writeShort(0);
        p.writeString(lines + "_" + world.getProperty("itemtext." + template, ""));
        return true;
    }

    /**
     * The bag's actions on an item of the bag (1009 {Short sub-op, Int id, ..}), each answered with the bag push:
     * 7 split {Int n} off as a new stack, 8 merge {Int dropped id} into it up to its stack size (another kind of item
     * is refused), 10 discard,
     * 76 unseal (flag 32 off), 129 activate (flag 256 off), 47 / 29 store in the warehouse (then 1085/2 too);
     * 9 合成 answers the recipe from craft.TEMPLATE=target|target name|rate,.. as
     * {Short 70, Int id, Str name, Short icon, Short held, Int target, Str target name, Short icon, Byte max base, Int rate*},
     * 71 {Byte base, Short n} makes n of the target from base*n of the item, then {Short 71, Short held}.
     */
    private boolean bagAction(List<OutPacket> replies, List<Object> v) {
        int subop = ((Short) v.get(0)).intValue();
        List<String[]> items = records("item.");
        String[] item = null;
        for (String[] i : items) {
            if (i[0].equals(String.valueOf(v.get(1)))) {
                item = i;
            }
        }
        if (item == null || subop == 4) {
            return false;
        }
        int count = Integer.parseInt(item[3]);
        int flags = Integer.parseInt(item[6]);
        String[] recipe = world.getProperty("craft." + item[1], "").split("\\|");
        if (subop == 7 && ((Integer) v.get(2)).intValue() < count) {
            int n = ((Integer) v.get(2)).intValue();
            item[3] = String.valueOf(count - n);
            items.add(new String[] {newItemId(), item[1], item[2], String.valueOf(n), item[4], item[5], item[6]});
        } else if (subop == 8) {
            for (String[] other : items) {
                if (other != item && other[0].equals(String.valueOf(v.get(2))) && !other[1].equals(item[1])) {
                    replies.add(refusal("只能合并同一种物品"));
                    return true;
                }
                if (other != item && other[0].equals(String.valueOf(v.get(2))) && other[1].equals(item[1])) {
                    int moved = Math.min(Integer.parseInt(other[3]), Integer.parseInt(item[4]) - count);
                    item[3] = String.valueOf(count + moved);
                    other[3] = String.valueOf(Integer.parseInt(other[3]) - moved);
                }
            }
        } else if (subop == 10 || subop == 47 || subop == 29) {
            if (subop != 10) {
                world.setProperty("stored." + (records("stored.").size() + 1), String.join("|", item));
            }
            item[3] = "0";
        } else if (subop == 76 || subop == 129) {
            item[6] = String.valueOf(flags & ~(subop == 76 ? 32 : 256));
        } else if (subop == 9 && recipe.length == 3) {
            String[] rates = recipe[2].split(",");
            OutPacket p = new OutPacket(1009);
            p.writeShort(70);
            p.writeInt(Integer.parseInt(item[0]));
            p.writeString(item[2]);
            p.writeShort(0);
            p.writeShort(count);
            p.writeInt(Integer.parseInt(recipe[0]));
            p.writeString(recipe[1]);
            p.writeShort(0);
            p.writeByte(rates.length + 1);
            for (String rate : rates) {
                p.writeInt(Integer.parseInt(rate));
            }
            replies.add(p);
            return true;
        } else if (subop == 71 && recipe.length == 3) {
            int used = ((Byte) v.get(2)).intValue() * ((Short) v.get(3)).intValue();
            if (used > count) {
                return false;
            }
            item[3] = String.valueOf(count - used);
            items.add(new String[] {newItemId(), recipe[0], recipe[1], String.valueOf(v.get(3)), item[4], item[5], "0"});
        } else {
            return false;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i)[3].equals("0")) {
                items.remove(i);
            }
        }
        storeRecords("item.", items);
        replies.add(bag());
        if (subop == 71) {
            OutPacket p = new OutPacket(1009);
            p.writeShort(71);
            p.writeShort(count - Integer.parseInt(item[3]) > 0 ? Integer.parseInt(item[3]) : 0);
            replies.add(p);
        } else if (subop == 47 || subop == 29) {
            OutPacket p = new OutPacket(1085);
            warehouse(p, 2);
            replies.add(p);
        }
        return true;
    }

    /**
     * The forge (1084) from forge.N=category|recipe|template|silver|name|level|icon|gender|material template:name:needed;..|text:
     * {Byte 0, Int category, Short value, Short page, Byte size} a page {Byte 0, Int category, Short total, Byte count,
     * (Int recipe, Int template, Int silver, Str "", Str name, Int level, Int 0, Int 0, Int icon, Int gender)*};
     * {Byte 1 | 4, Int recipe} its text {Byte 1, Int recipe, Str text} / as an item's details {Byte 4, Int template,
     * Short 0, Str lines}; {Byte 2, Int recipe} what it takes {Byte 2, Int recipe, Int silver, Byte n, (Str name,
     * Short needed, Short held)*}; {Byte 3, Int recipe} forging: the materials and silver go, the item comes (the bag
     * push, the stats, then {Byte 3, Byte 0, Str text}), or {Byte 3, Byte 1, Str text} when something is short.
     */
    private List<OutPacket> forge(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Byte) v.get(0)).intValue();
        int id = ((Integer) v.get(1)).intValue();
        p.writeByte(subop);
        if (subop == 0) {
            List<String[]> recipes = new ArrayList<String[]>();
            for (String[] r : records("forge.")) {
                if (Integer.parseInt(r[0]) == id) {
                    recipes.add(r);
                }
            }
            p.writeInt(id);
            p.writeShort(recipes.size());
            p.writeByte(recipes.size());
            for (String[] r : recipes) {
                p.writeInt(Integer.parseInt(r[1]));
                p.writeInt(Integer.parseInt(r[2]));
                p.writeInt(Integer.parseInt(r[3]));
                p.writeString("");
                p.writeString(r[4]);
                p.writeInt(Integer.parseInt(r[5]));
                p.writeInt(0);
                p.writeInt(0);
                p.writeInt(Integer.parseInt(r[6]));
                p.writeInt(Integer.parseInt(r[7]));
            }
            replies.add(p);
            return replies;
        }
        String[] recipe = null;
        for (String[] r : records("forge.")) {
            if (Integer.parseInt(r[1]) == id) {
                recipe = r;
            }
        }
        if (recipe == null) {
            return replies;
        }
        String[] materials = recipe[8].split(";");
        boolean enough = stat(50) >= Integer.parseInt(recipe[3]);
        List<String[]> items = records("item.");
        if (subop == 1) {
            p.writeInt(id);
            p.writeString(recipe[9]);
        } else if (subop == 4) {
            p.writeInt(Integer.parseInt(recipe[2]));
            p.writeShort(0);
            p.writeString((held(recipe[2]) ? "" : recipe[4]) + "_等级需要：" + recipe[5] + "_" + recipe[9]);
        } else if (subop == 2) {
            p.writeInt(id);
            p.writeInt(Integer.parseInt(recipe[3]));
            p.writeByte(materials.length);
            for (String m : materials) {
                String[] f = m.split(":");
                p.writeString(f[1]);
                p.writeShort(Integer.parseInt(f[2]));
                p.writeShort(held(items, f[0]));
            }
        } else if (subop == 3) {
            for (String m : materials) {
                String[] f = m.split(":");
                enough &= held(items, f[0]) >= Integer.parseInt(f[2]);
            }
            if (enough) {
                for (String m : materials) {
                    String[] f = m.split(":");
                    int needed = Integer.parseInt(f[2]);
                    for (String[] item : items) {
                        int used = item[1].equals(f[0]) ? Math.min(needed, Integer.parseInt(item[3])) : 0;
                        item[3] = String.valueOf(Integer.parseInt(item[3]) - used);
                        needed -= used;
                    }
                }
                items.removeIf(item -> item[3].equals("0"));
                items.add(new String[] {newItemId(), recipe[2], recipe[4], "1", "1", "0", "0"});
                storeRecords("item.", items);
                setStat(50, stat(50) - Integer.parseInt(recipe[3]));
                replies.add(bag());
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(stats);
            }
            p.writeByte(enough ? 0 : 1);
            p.writeString(enough ? "打造成功：" + recipe[4] : "材料或银两不足");
        } else {
            return replies;
        }
        replies.add(p);
        return replies;
    }

    /**
     * Payments, none of which is ever made here (the paid total is 0 whatever world.properties says): 1010 {Short 283 |
     * 284, Int 0} the notes rechargenotes.283/284, {Short 103 | 104, Int 0} the record and total; 1511 {Byte card, Int
     * amount, Str account, Str password, ..} {Byte 1, Str not paid}; 1534 {Byte n} {Byte n, Byte 1, Str nothing to
     * claim}; 1069 the rewards reward.N=id|name|text: {Byte 0, Int page, Int size} a page (state 0, locked), {Byte 2,
     * Int id} its text, {Byte 1, Int id} 领取: {Byte 3, Int id, Byte 0}.
     */
    private List<OutPacket> recharge(OutPacket p, int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        if (opcode == 1010) {
            int command = v.get(0) instanceof Short ? ((Short) v.get(0)).intValue() : -1;
            if (command != 283 && command != 284 && command != 103 && command != 104) {
                return replies;
            }
            p.writeShort(command);
            p.writeString(command == 103 ? "充值记录：无" : command == 104 ? "充值总额：0元"
                    : world.getProperty("rechargenotes." + command));
        } else if (opcode == 1511) {
            p.writeByte(1);
            p.writeString(v.get(1) + "元充值未到账（测试服不受理充值）");
        } else if (opcode == 1534) {
            p.writeByte(((Byte) v.get(0)).intValue());
            p.writeByte(1);
            p.writeString("没有可领取的奖励");
        } else {
            int subop = ((Byte) v.get(0)).intValue();
            List<String[]> rewards = records("reward.");
            p.writeByte(subop == 1 ? 3 : subop);
            if (subop == 0) {
                p.writeString(world.getProperty("reward.title"));
                p.writeByte(rewards.size());
                p.writeByte(page(rewards, v.get(1), v.get(2)).size());
                for (String[] r : page(rewards, v.get(1), v.get(2))) {
                    p.writeInt(Integer.parseInt(r[0]));
                    p.writeString(r[1]);
                    p.writeByte(0);
                    p.writeString("");
                }
            } else {
                for (String[] r : rewards) {
                    if (r[0].equals(String.valueOf(v.get(1)))) {
                        p.writeInt(Integer.parseInt(r[0]));
                        if (subop == 2) {
                            p.writeString(r[2]);
                        } else {
                            p.writeByte(0);
                        }
                    }
                }
            }
        }
        replies.add(p);
        return replies;
    }

    /** How many of a template the bag holds. */
    private static int held(List<String[]> items, String template) {
        int n = 0;
        for (String[] item : items) {
            n += item[1].equals(template) ? Integer.parseInt(item[3]) : 0;
        }
        return n;
    }

    private String newItemId() {
        int id = Integer.parseInt(world.getProperty("nextItemId"));
        world.setProperty("nextItemId", String.valueOf(id + 1));
        return String.valueOf(id);
    }

    /**
     * The warehouse (1085/2): {Byte 2, Short free places} of warehouse.capacity less the stored.N stacks;
     * 随身修炼 (1085/1): {Byte 1, Str text}, open from training.level on.
     */
    private void warehouse(OutPacket p, int subop) {
        p.writeByte(subop);
        if (subop == 2) {
            p.writeShort(Integer.parseInt(world.getProperty("warehouse.capacity")) - records("stored.").size());
            return;
        }
        String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role")));
        int level = Integer.parseInt(world.getProperty("training.level"));
        p.writeString(Integer.parseInt(role[3]) < level ? "随身修炼需要" + level + "级" : "随身修炼开始");
    }

    /**
     * The pet windows' requests on pet.N records: 1130 {Byte 10, Int id, Byte 1/0} 出战/待命 (one pet fights),
     * {Byte 15, Int id, Str name}, {Byte 1, Int id} release, {Byte 3, Int id, Int npc} 寄存 (into storedpet.N), {Byte 48, Int id, Byte} walk (key 12), {Byte 11, Int id,
     * Byte row} pill upgrade (key 63 + 1, key 62 the row's kind), {Byte 9 | 16, Int id} pill refine (key 64 - 1000) /
     * 顿悟 (key 73 - 1; refused at 0), 1128 {Int id, Short 2, Short points ×5} (keys 32-36 up, 37 down): each answered with the
     * 1130/0 push; 1130/12 the pill choices from pill.N=kind|name|min,max ×6; 1103 {Byte 15, Int id} (资质's button)
     * gets {Byte 15, Int id}, which only ends the wait; 1103 {Byte 10|11, Int id} the skills
     * of petskills.TEMPLATE from petskill.ID; 1103 {Byte 12, Int id, Int skill, Byte level, Byte text?, Byte 0} a
     * skill's page {Byte 12, Int skill, Int level, Int level needed, Str type, Int rank needed, Str effect, Str text,
     * Str ""}; 1134/1 a pet's stats; 1506/6 the preview ranges,
     * 1506/3 essence (the pet becomes the item essence.item), 1506/4-5 refine/fusion: the main pet's six aptitudes
     * (keys 47-57) rise to the better of the two, its level falls to 1, the second pet goes.
     */
    private List<OutPacket> petRequest(int opcode, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        OutPacket p = new OutPacket(opcode);
        int subop = opcode == 1128 ? 1128 : v.get(0) instanceof Byte ? ((Byte) v.get(0)).intValue() : -1;
        if (subop < 0 || v.size() < 2 || !(v.get(opcode == 1128 ? 0 : 1) instanceof Integer)) {
            return replies;
        }
        int id = ((Integer) v.get(opcode == 1128 ? 0 : 1)).intValue();
        List<String[]> pets = records("pet.");
        String[] pet = null;
        for (String[] each : pets) {
            if (Integer.parseInt(each[0]) == id) {
                pet = each;
            }
        }
        if (pet == null) {
            return replies;
        }
        if (opcode == 1103 && (subop == 10 || subop == 11)) {
            String[] skills = world.getProperty("petskills." + pet[1], "").split(",");
            p.writeByte(subop);
            p.writeInt(id);
            List<String[]> rows = new ArrayList<String[]>();
            for (String skill : skills) {
                rows.add(world.getProperty("petskill." + skill).split("\\|"));
            }
            writeRows(p, rows, "sibbihhibbbbs");
            replies.add(p);
            return replies;
        }
        if (opcode == 1103 && subop == 12 && world.getProperty("petskill." + v.get(2)) != null) {
            String[] k = world.getProperty("petskill." + v.get(2)).split("\\|");
            p.writeByte(12);
            p.writeInt(Integer.parseInt(k[1]));
            p.writeInt(Integer.parseInt(k[3]));
            p.writeInt(Integer.parseInt(k[13]));
            p.writeString(k[14]);
            p.writeInt(Integer.parseInt(k[15]));
            p.writeString(k[16]);
            p.writeString(((Byte) v.get(4)).intValue() == 1 ? k[12] : "");
            p.writeString("");
            replies.add(p);
            return replies;
        }
        if (opcode == 1134 && subop == 1) {
            p.writeByte(1);
            p.writeInt(id);
            petStats(p, pet);
            replies.add(p);
            return replies;
        }
        if (opcode == 1130 && subop == 12) {
            p.writeByte(12);
            p.writeInt(id);
            for (int row = 1; row <= 3; row++) {
                String[] choice = world.getProperty("pill." + row, "0|").split("\\|");
                String[] ranges = choice.length > 2 ? choice[2].split(",") : new String[0];
                p.writeInt(Integer.parseInt(choice[0]));
                p.writeString(choice.length > 1 ? choice[1] : "");
                for (int i = 0; i < 12; i++) {
                    p.writeInt(i < ranges.length ? Integer.parseInt(ranges[i]) : 0);
                }
            }
            replies.add(p);
            return replies;
        }
        String[] other = null;
        if (opcode == 1506) {
            for (String[] each : pets) {
                if (v.size() > 2 && each[0].equals(String.valueOf(v.get(2)))) {
                    other = each;
                }
            }
            if (subop == 6 && other != null) {
                p.writeByte(6);
                for (int key : new int[] {49, 47, 55, 53, 51, 57}) {
                    p.writeInt(petStat(pet, key));
                    p.writeInt(Math.max(petStat(pet, key), petStat(other, key)));
                }
                replies.add(p);
                return replies;
            }
            if (subop == 3) {
                pets.remove(pet);
                String[] essence = world.getProperty("essence.item").split("\\|");
                int n = records("item.").size() + 1;
                world.setProperty("item." + n, newItemId() + "|" + essence[0] + "|" + essence[1] + "|1|1|0|0");
                replies.add(bag());
            } else if ((subop == 4 || subop == 5) && other != null) {
                for (int key = 47; key <= 57; key += 2) {
                    setPetStat(pet, key, Math.max(petStat(pet, key), petStat(other, key)));
                }
                setPetStat(pet, 7, 1);
                pets.remove(other);
            } else {
                return replies;
            }
            p.writeByte(subop);
            p.writeInt(id);
            p.writeString(subop == 3 ? pet[2] + "炼化成了" + world.getProperty("essence.item").split("\\|")[1] : "炼化成功：" + pet[2]);
            if (subop == 3) {
                p.writeByte(0);
            } else {
                petStats(p, pet);
            }
            replies.add(p);
        } else if (opcode == 1103 && subop == 15) {
            p.writeByte(15);
            p.writeInt(id);
            replies.add(p);
            return replies;
        } else if (opcode != 1130 && opcode != 1128) {
            return replies;
        } else if (subop == 10) {
            for (String[] each : pets) {
                setPetStat(each, 11, each == pet ? ((Byte) v.get(2)).intValue() : 0);
            }
        } else if (subop == 15) {
            pet[2] = (String) v.get(2);
        } else if (subop == 1 || subop == 3) {
            if (subop == 3) {
                world.setProperty("storedpet." + (records("storedpet.").size() + 1), String.join("|", pet));
            }
            pets.remove(pet);
        } else if (subop == 48) {
            setPetStat(pet, 12, ((Byte) v.get(2)).intValue());
        } else if (subop == 11) {
            setPetStat(pet, 63, petStat(pet, 63) + 1);
            setPetStat(pet, 62, Integer.parseInt(world.getProperty("pill." + (((Byte) v.get(2)).intValue() + 1)).split("\\|")[0]));
        } else if (subop == 16 && petStat(pet, 73) <= 0) {
            replies.add(refusal("没有顿悟点"));
            return replies;
        } else if (subop == 9 || subop == 16) {
            setPetStat(pet, subop == 9 ? 64 : 73, petStat(pet, subop == 9 ? 64 : 73) - (subop == 9 ? 1000 : 1));
        } else if (subop == 1128) {
            int total = 0;
            for (int i = 0; i < 5; i++) {
                int points = ((Short) v.get(2 + i)).intValue();
                setPetStat(pet, 32 + i, petStat(pet, 32 + i) + points);
                total += points;
            }
            setPetStat(pet, 37, petStat(pet, 37) - total);
        } else {
            return replies;
        }
        storeRecords("pet.", pets);
        replies.add(pets());
        return replies;
    }

    /** A pet's stats as {Byte n, (Byte key, Int value)*}. */
    private static void petStats(OutPacket p, String[] pet) {
        String[] stats = pet[3].split(",");
        p.writeByte(stats.length);
        for (String stat : stats) {
            String[] kv = stat.split(":");
            p.writeByte(Integer.parseInt(kv[0]));
            p.writeInt(Integer.parseInt(kv[1]));
        }
    }

    private static int petStat(String[] pet, int key) {
        for (String stat : pet[3].split(",")) {
            if (stat.startsWith(key + ":")) {
                return Integer.parseInt(stat.substring(stat.indexOf(':') + 1));
            }
        }
        return 0;
    }

    private static void setPetStat(String[] pet, int key, int value) {
        String stats = ("," + pet[3] + ",").replaceFirst("," + key + ":-?[0-9]+,", ",");
        pet[3] = (stats + key + ":" + value).substring(1);
    }

    /**
     * The honour shop (402): 1033 {Int shop, Byte 8, Short page, Short size, Byte kind} a page of honour.N=shop|goods
     * id|template|price|name|level|flags|stack|icon|gender|bound|text as {Byte 8, Int shop, Short total, Short count,
     * rows of 12}; {Int shop, Byte 9 | 11, Int template} the text {Byte 9, Int template, Str text}.
     */
    private boolean honourShop(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(1)).intValue();
        List<String[]> goods = new ArrayList<String[]>();
        for (String[] g : records("honour.")) {
            if (g[0].equals(String.valueOf(v.get(0)))) {
                goods.add(g);
            }
        }
        if (subop == 8) {
            p.writeByte(8);
            p.writeInt(((Integer) v.get(0)).intValue());
            p.writeShort(goods.size());
            p.writeShort(goods.size());
            for (String[] g : goods) {
                for (int i = 1; i < 11; i++) {
                    if (i == 4) {
                        p.writeString(g[i]);
                    } else {
                        p.writeInt(Integer.parseInt(g[i]));
                    }
                }
                p.writeString("");
                p.writeInt(0);
            }
            return true;
        }
        for (String[] g : goods) {
            if ((subop == 9 || subop == 11) && g[2].equals(String.valueOf(v.get(2)))) {
                p.writeByte(9);
                p.writeInt(Integer.parseInt(g[2]));
                p.writeString(g[11]);
                return true;
            }
        }
        return false;
    }

    /**
     * Buying honour goods (1100 {Byte 1, Int npc, Int template, Short n}) with 斗胜值 (stat 81), and selling (1100
     * {Byte 2, Int npc, Int item id, Short n}) for silver (stat 50, the goods price of shop 0 or 1 each): the bag
     * push, the stats (1039/1), then 1033 {Byte 10} / {Byte 2}; nothing when the 斗胜值 or the items do not suffice.
     */
    private boolean shopAction(List<OutPacket> replies, List<Object> v) {
        int action = ((Byte) v.get(0)).intValue();
        int id = ((Integer) v.get(2)).intValue();
        int n = ((Short) v.get(3)).intValue();
        List<String[]> items = records("item.");
        if (action == 1) {
            for (String[] g : records("honour.")) {
                int cost = Integer.parseInt(g[3]) * n;
                if (Integer.parseInt(g[2]) == id && cost <= stat(81)) {
                    setStat(81, stat(81) - cost);
                    world.setProperty("item." + (items.size() + 1), newItemId() + "|" + g[2] + "|" + g[4] + "|" + n + "|" + g[7] + "|0|0");
                    replies.add(bag());
                    OutPacket refresh = new OutPacket(1033);
                    refresh.writeByte(10);
                    replies.add(refresh);
                    break;
                }
            }
        } else if (action == 2) {
            for (int i = 0; i < items.size(); i++) {
                String[] item = items.get(i);
                if (Integer.parseInt(item[0]) == id && Integer.parseInt(item[3]) >= n) {
                    setStat(50, stat(50) + salePrice(item[1]) * n);
                    item[3] = String.valueOf(Integer.parseInt(item[3]) - n);
                    if (item[3].equals("0")) {
                        items.remove(i);
                    }
                    storeRecords("item.", items);
                    replies.add(bag());
                    OutPacket refresh = new OutPacket(1033);
                    refresh.writeByte(2);
                    replies.add(refresh);
                    break;
                }
            }
        }
        if (replies.isEmpty()) {
            return false;
        }
        OutPacket stats = new OutPacket(1039);
        stats(stats);
        replies.add(1, stats);
        return true;
    }

    /** Mail list page {Byte 11, Short total, Byte count, (Int id, Str sender, Str title, Str time, Str expiry, Int flags)*}. */
    private void mailPage(OutPacket p, int page, int size) {
        List<String[]> mails = records("mail.");
        int from = Math.min(mails.size(), page * size);
        int to = Math.min(mails.size(), from + size);
        p.writeByte(11);
        p.writeShort(mails.size());
        p.writeByte(to - from);
        for (String[] m : mails.subList(from, to)) {
            p.writeInt(Integer.parseInt(m[0]));
            p.writeString(m[1]);
            p.writeString(m[2]);
            p.writeString(m[3]);
            p.writeString(m[4]);
            p.writeInt(Integer.parseInt(m[5]));
        }
    }

    private boolean checkPassword(String account, String password) {
        String known = world.getProperty("account." + account);
        return known != null && known.equals(password);
    }

    private String[] findRole(String account, int id) {
        for (String[] r : records("role." + account + ".")) {
            if (Integer.parseInt(r[0]) == id) {
                return r;
            }
        }
        return null;
    }

    /** The '|'-separated records stored under prefix1, prefix2, ... in order. */
    private List<String[]> records(String prefix) {
        List<String[]> list = new ArrayList<String[]>();
        for (int i = 1; world.getProperty(prefix + i) != null; i++) {
            list.add(world.getProperty(prefix + i).split("\\|"));
        }
        return list;
    }
}
