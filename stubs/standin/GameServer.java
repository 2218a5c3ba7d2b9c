// Stand-in for the game's login and map server (not part of the client): it speaks the client's
// wire format on this machine and answers the start path (1504, 5005, 1077, 1051, 1080, 1003),
// chat lines (2000-2029), the bag and friends (1009, 1019 pushes; using an item, 1009/4) and the
// mails (1500/12, 13), the role's stats (1039/1), the units of the map (1001/1 pushes), talking
// to an NPC (2027/1), the team (1023/1, 2, 3) and the tasks (1403/6) from world.properties and
// from what the requests carry. Requests it has no answer for get none.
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
        switch (opcode) {
        case 1504:
            p.writeByte(0);
            p.writeString("欢迎");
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
            p.writeByte(servers.size());
            for (String[] s : servers) {
                p.writeString(s[0]);
                p.writeString(s[1]);
                p.writeInt(Integer.parseInt(s[2]));
                p.writeInt(Integer.parseInt(s[3]));
            }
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
            if (!arenaSlots(p, v)) {
                return replies;
            }
            break;
        case 1071:
            return spirit(p, v);
        case 1081:
            return reputation(p, v);
        case 1073:
            return achievements(p, v);
        case 1054:
            if (!blessing(p, v, replies)) {
                return replies;
            }
            break;
        case 1093:
            return pavilion(p, v);
        case 1065:
            if (!cancelStatus(p, v)) {
                return replies;
            }
            break;
        case 1010:
            if (((Short) v.get(0)).intValue() == 36) {
                return fightMode(((Integer) v.get(1)).intValue());
            }
            return replies;
        case 1023:
            if (!team(p, v)) {
                return replies;
            }
            break;
        case 1403:
            if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 6) {
                return replies;
            }
            tasks(p, ((Byte) v.get(3)).intValue());
            break;
        case 2027:
            if (!talk(p, v)) {
                return replies;
            }
            break;
        case 1067:
            shopMenu(p, ((Byte) v.get(0)).intValue(), ((Integer) v.get(1)).intValue(), ((Integer) v.get(2)).intValue());
            break;
        case 1033:
            if (((Byte) v.get(1)).intValue() != 7) {
                return replies;
            }
            goods(p, ((Integer) v.get(0)).intValue(), ((Byte) v.get(4)).intValue());
            break;
        case 1100:
            if (((Byte) v.get(0)).intValue() != 1 || !buy(((Integer) v.get(2)).intValue(), ((Short) v.get(3)).intValue())) {
                return replies;
            }
            replies.add(bag());
            return replies;
        case 1500: {
            int subop = ((Byte) v.get(0)).intValue();
            if (subop == 12) {
                mailPage(p, ((Byte) v.get(1)).intValue(), ((Byte) v.get(2)).intValue());
            } else if (subop != 13 || !readMail(p, ((Integer) v.get(1)).intValue())) {
                return replies;
            }
            break;
        }
        default:
            if (opcode == 2029 && v.get(0) instanceof Byte && ((Byte) v.get(0)).intValue() == 1) {
                p.writeByte(1); // the fight begins
                p.writeInt(((Integer) v.get(1)).intValue());
                break;
            }
            if (opcode < 2000 || opcode > 2029 || v.isEmpty() || !(v.get(0) instanceof String)) {
                return replies; // not a chat line, e.g. a fight request 2029 {Byte 1, Int id}
            }
            // a chat line {text, target, sender} goes back on its channel as {text, sender, target}
            p.writeString((String) v.get(0));
            p.writeString((String) v.get(2));
            p.writeString((String) v.get(1));
        }
        replies.add(p);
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
        } else {
            p.writeByte(1);
            p.writeString("暂不支持");
        }
    }

    private List<OutPacket> roleRequest(OutPacket p, List<Object> v) {
        List<OutPacket> replies = new ArrayList<OutPacket>();
        int subop = ((Short) v.get(0)).intValue();
        String account = world.getProperty("session.account");
        p.writeShort(subop);
        replies.add(p);
        if (subop == 4) {
            p.writeString("无名");
            p.writeString("少侠");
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
            world.setProperty("role." + account + "." + row, id + "|" + name + "|5860000|1|"
                    + (((Byte) v.get(3)).intValue() + 1) + "|0");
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
                replies.add(mapEntry(role));
                replies.addAll(units());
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
        p.writeByte(roles.size());
        for (String[] r : roles) {
            p.writeInt(Integer.parseInt(r[0]));
            p.writeString(r[1]);
            p.writeInt(Integer.parseInt(r[2]));
            p.writeByte(Integer.parseInt(r[3]));
            p.writeByte(Integer.parseInt(r[4]));
            p.writeByte(Integer.parseInt(r[5]));
        }
    }

    private OutPacket mapEntry(String[] role) {
        int rows = Integer.parseInt(world.getProperty("map.rows"));
        int width = world.getProperty("map.row.0").length();
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (int y = 0; y < rows; y++) {
            String row = world.getProperty("map.row." + y);
            for (int x = 0; x < width; x++) {
                cells.write(row.charAt(x) == '#' ? 1 : 0);
            }
        }
        OutPacket p = new OutPacket(1001);
        p.writeByte(0);
        p.writeInt(Integer.parseInt(world.getProperty("map.id")));
        p.writeString(world.getProperty("map.name"));
        p.writeInt(Integer.parseInt(world.getProperty("map.flags")));
        p.writeShort(width);
        p.writeShort(rows);
        p.writeBytes(cells.toByteArray());
        p.writeInt(Integer.parseInt(role[0]));
        p.writeString(role[1]);
        p.writeShort(Integer.parseInt(world.getProperty("map.startX")));
        p.writeShort(Integer.parseInt(world.getProperty("map.startY")));
        int level = Integer.parseInt(role[3]);
        p.writeByte(level);
        p.writeInt(100 + level * 20);
        p.writeInt(100 + level * 20);
        p.writeInt(50 + level * 10);
        p.writeInt(50 + level * 10);
        p.writeInt(role.length > 6 ? Integer.parseInt(role[6]) : 0);
        return p;
    }

    /** The NPCs, other players and enemies of the map, pushed after it: 1001 {Byte 1, Byte kind, Int id, Str name, Short x, Short y, Byte level, Str label} each. */
    private List<OutPacket> units() {
        List<OutPacket> pushes = new ArrayList<OutPacket>();
        for (String[] u : records("unit.")) {
            OutPacket p = new OutPacket(1001);
            p.writeByte(1);
            p.writeByte(Integer.parseInt(u[0]));
            p.writeInt(Integer.parseInt(u[1]));
            p.writeString(u[2]);
            p.writeShort(Integer.parseInt(u[3]));
            p.writeShort(Integer.parseInt(u[4]));
            p.writeByte(Integer.parseInt(u[5]));
            p.writeString(u.length > 6 ? u[6] : "");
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
        } else {
            return false;
        }
        world.setProperty("session.team", team);
        String[] ids = team.isEmpty() ? new String[0] : team.split("\\|");
        p.writeShort(subop);
        p.writeByte(ids.length);
        for (String id : ids) {
            String[] role = findRole(world.getProperty("session.account"), Integer.parseInt(id));
            String name = role != null ? role[1] : null;
            int level = role != null ? Integer.parseInt(role[3]) : 0;
            int sect = role != null ? Integer.parseInt(role[5]) : 0;
            String[] unit = findUnit(id);
            if (unit != null) {
                name = unit[2];
                level = Integer.parseInt(unit[5]);
            }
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

    /** The tasks of a category (1403/6 {Byte 6, Byte page, Byte size, Byte category}), all on one page: {Byte 6, Byte category, Short total, Byte count, (Int id, Str name, Short level, Byte colour, Byte state, Int map, Byte x, Byte y, Int target)*}. */
    private void tasks(OutPacket p, int category) {
        List<String[]> tasks = new ArrayList<String[]>();
        for (String[] t : records("task.")) {
            if (Integer.parseInt(t[0]) == category) {
                tasks.add(t);
            }
        }
        p.writeByte(6);
        p.writeByte(category);
        p.writeShort(tasks.size());
        p.writeByte(tasks.size());
        for (String[] t : tasks) {
            p.writeInt(Integer.parseInt(t[1]));
            p.writeString(t[2]);
            p.writeShort(Integer.parseInt(t[3]));
            p.writeByte(Integer.parseInt(t[4]));
            p.writeByte(Integer.parseInt(t[5]));
            p.writeInt(Integer.parseInt(t[6]));
            p.writeByte(Integer.parseInt(t[7]));
            p.writeByte(Integer.parseInt(t[8]));
            p.writeInt(Integer.parseInt(t[9]));
        }
    }

    private String[] findUnit(String id) {
        for (String[] u : records("unit.")) {
            if (u[1].equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** Talking to an NPC (2027 {Byte 1, Int npcId}): {Byte 1, Int npcId, Str its words}. */
    private boolean talk(OutPacket p, List<Object> v) {
        if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 1) {
            return false;
        }
        int id = ((Integer) v.get(1)).intValue();
        for (String[] u : records("unit.")) {
            if (Integer.parseInt(u[1]) == id && u.length > 7) {
                p.writeByte(1);
                p.writeInt(id);
                p.writeString(u[7]);
                return true;
            }
        }
        return false;
    }

    /** The role's stats (1039/1): {Byte 1, Byte count, (Byte key, Int value)*} from stats.ROLE=key:value|... */
    private void stats(OutPacket p) {
        String[] stats = world.getProperty("stats." + world.getProperty("session.role"), "").split("\\|");
        p.writeByte(1);
        p.writeByte(stats.length);
        for (String stat : stats) {
            String[] kv = stat.split(":");
            p.writeByte(Integer.parseInt(kv[0]));
            p.writeInt(Integer.parseInt(kv[1]));
        }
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
     * statsbase.ROLE; 4 drops nothing held here; each is answered with the new stats 1039/1. 5 previews the seven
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
        for (String gain : world.getProperty("points.gain").split("\\|")) {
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
        List<String[]> states = records("status." + world.getProperty("session.role") + ".");
        OutPacket p = new OutPacket(1065);
        p.writeByte(0);
        p.writeByte(states.size());
        for (String[] st : states) {
            p.writeInt(Integer.parseInt(st[0]));
            p.writeString(st[1]);
            p.writeString(st[2]);
            p.writeInt(Integer.parseInt(st[3]));
        }
        return p;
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
        List<String[]> skills = records("skill.");
        OutPacket p = new OutPacket(1103);
        p.writeByte(0);
        p.writeByte(skills.size());
        for (String[] k : skills) {
            p.writeString(k[0]);
            p.writeInt(Integer.parseInt(k[1]));
            p.writeByte(Integer.parseInt(k[2]));
            p.writeByte(Integer.parseInt(k[3]));
            p.writeInt(Integer.parseInt(k[4]));
            p.writeShort(Integer.parseInt(k[5]));
            p.writeShort(Integer.parseInt(k[6]));
            p.writeInt(Integer.parseInt(k[7]));
            p.writeByte(Integer.parseInt(k[8]));
            p.writeByte(Integer.parseInt(k[9]));
            p.writeByte(Integer.parseInt(k[10]));
            p.writeByte(Integer.parseInt(k[11]));
        }
        return p;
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
     * role's (session.hp / session.mp, full on entering): {Short 2, Int skillId, Int hp, Int maxHp, Int mp, Int maxMp}.
     */
    private boolean useSkill(OutPacket p, List<Object> v) {
        String[] skill = findSkill(v.get(3));
        if (skill == null) {
            return false;
        }
        int level = Integer.parseInt(findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role")))[3]);
        int hp = Integer.parseInt(world.getProperty("session.hp", String.valueOf(100 + level * 20))) - Integer.parseInt(skill[6]);
        int mp = Integer.parseInt(world.getProperty("session.mp", String.valueOf(50 + level * 10))) - Integer.parseInt(skill[5]);
        world.setProperty("session.hp", String.valueOf(hp));
        world.setProperty("session.mp", String.valueOf(mp));
        p.writeShort(2);
        p.writeInt(Integer.parseInt(skill[1]));
        p.writeInt(hp);
        p.writeInt(100 + level * 20);
        p.writeInt(mp);
        p.writeInt(50 + level * 10);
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
        p.writeByte(skills.size());
        for (String[] k : skills) {
            p.writeByte(Integer.parseInt(k[0]));
            p.writeInt(Integer.parseInt(k[1]));
            p.writeByte(Integer.parseInt(k[2]));
            p.writeString(k[3]);
            p.writeInt(Integer.parseInt(k[4]));
            p.writeInt(Integer.parseInt(k[5]));
            p.writeByte(Integer.parseInt(k[6]));
            p.writeByte(Integer.parseInt(k[7]));
            p.writeString(k[8]);
        }
        return p;
    }

    /**
     * 修真 requests: 1071 {Byte 2, Int id, Byte element 0 own | 1-5} uses a learned skill, its cost coming off the
     * element's power (stat 64 + 2 * (element - 1), the own element being stat 74): answered with the stats 1039/1 and
     * {Byte 4}, or with {Byte 2, Int id} alone when the power is short; {Byte 3, Int id} its effect text {Byte 3, Int id,
     * Str text}.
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
        if (skill[0].equals("0") || map.get(key) < cost) {
            replies.add(p);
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
     * below 0) and is answered with the row {Byte 7, Byte tab, row}.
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
            p.writeByte(rows.size());
            for (String[] r : rows) {
                p.writeInt(Integer.parseInt(r[0]));
                p.writeInt(Integer.parseInt(r[1]));
                p.writeString(r[2]);
                p.writeInt(Integer.parseInt(r[3]));
                p.writeInt(Integer.parseInt(r[4]));
                if (subop == 0) {
                    p.writeInt(Integer.parseInt(r[5]));
                }
                p.writeString("");
            }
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
     * page, Byte size} the list {Byte 0, Str title, Byte total, Byte count, (Int id, Str name, Int tier, Str options,
     * Str "")*} after the value line {Byte 1, Str text}; {Byte 3, Int id} a row's text {Byte 3, Int id, Str text};
     * {Byte 4} 补充福缘 adds 100 for 10 仙石; {Byte 5} 快捷升阶 raises the value past the next tier (5000, 15000) for a
     * tenth of the gap in 仙石; {Byte 2, Int 338, Byte 0, Int id, Byte option} an option of a row the role's tier
     * reaches adds 50. Each change is answered with the stats 1039/1, {Byte 6} (the list is dropped), the value line and
     * the list again; short of 仙石 or tier: the value line alone.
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
        if (subop != 0 && !changed) {
            return false;
        }
        p.writeByte(0);
        p.writeString(world.getProperty("blessing.title"));
        p.writeByte(rows.size());
        p.writeByte(rows.size());
        for (String[] r : rows) {
            p.writeInt(Integer.parseInt(r[0]));
            p.writeString(r[1]);
            p.writeInt(Integer.parseInt(r[2]));
            p.writeString(r[3]);
            p.writeString("");
        }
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

    /** A mail without attachment: {Byte 14, Int id, Int item 0, Byte 0, Int 0, Short 0, Str "", Str time, Str expiry, Str "sender_title", Byte 0}. */
    private boolean readMail(OutPacket p, int id) {
        for (String[] m : records("mail.")) {
            if (Integer.parseInt(m[0]) == id) {
                p.writeByte(14);
                p.writeInt(id);
                p.writeInt(0);
                p.writeByte(0);
                p.writeInt(0);
                p.writeShort(0);
                p.writeString("");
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
                    world.remove("item." + (items.size() + 1));
                }
                for (int n = 0; n < items.size(); n++) {
                    world.setProperty("item." + (n + 1), String.join("|", items.get(n)));
                }
                return true;
            }
        }
        return false;
    }

    /** The friend list, pushed on entering the map: {Byte 0, Byte count, (Int id, Str name, Byte online, Int level)*}. */
    private OutPacket friends() {
        List<String[]> friends = records("friend.");
        OutPacket p = new OutPacket(1019);
        p.writeByte(0);
        p.writeByte(friends.size());
        for (String[] f : friends) {
            p.writeInt(Integer.parseInt(f[0]));
            p.writeString(f[1]);
            p.writeByte(Integer.parseInt(f[2]));
            p.writeInt(Integer.parseInt(f[3]));
        }
        return p;
    }

    /** The bag, pushed on entering the map: {Byte 0, Short capacity, Byte count, (Int id, Int template, Str name, Short count, Short stack, Byte list, Int flags)*}. */
    private OutPacket bag() {
        List<String[]> items = records("item.");
        OutPacket p = new OutPacket(1009);
        p.writeByte(0);
        p.writeShort(Integer.parseInt(world.getProperty("bag.capacity")));
        p.writeByte(items.size());
        for (String[] item : items) {
            p.writeInt(Integer.parseInt(item[0]));
            p.writeInt(Integer.parseInt(item[1]));
            p.writeString(item[2]);
            p.writeShort(Integer.parseInt(item[3]));
            p.writeShort(Integer.parseInt(item[4]));
            p.writeByte(Integer.parseInt(item[5]));
            p.writeInt(Integer.parseInt(item[6]));
        }
        return p;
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
     * role back to the map's start (1001). False for other sub-ops and unknown ids.
     */
    private boolean wornGear(int subop, List<Object> v, List<OutPacket> replies) {
        List<String[]> items = records("item.");
        List<String[]> worn = records("equip.");
        if (subop == 65) {
            replies.add(mapEntry(findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role")))));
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
        p.writeByte(rows.size());
        for (String[] t : rows) {
            p.writeInt(Integer.parseInt(t[0]));
            p.writeInt(Integer.parseInt(t[1]));
            p.writeString(t[2]);
        }
    }

    /**
     * Another role's gear and details (1303 {Byte 1, Int id} from the map, {Byte 2, Int id[, Str name]} from a list,
     * {Byte 3, Int id} from the arena), from its unit.N and profile.ID=spouse|teacher|rank|race|sect|popularity|look
     * records and its worn gear equip.ID.N: 1303/1 {Byte 1, Int id, Str spouse, Int seal slots, Byte count, slots*,
     * Str teacher, Int rank}; 1303/2 and 3 {Byte sub-op, Int id, Int level, Int 0, Str name, Int 0, Str guild,
     * Int 0, Int popularity, Int race, Int sect, Int team, Int 0 x5, Int look, Str spouse, Int seal slots, Byte count,
     * slots*, Str teacher, Int rank}, a slot being EquipPanel's six values (writeGear).
     */
    private void viewRole(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        String[] unit = findUnit(String.valueOf(v.get(1)));
        for (String[] u : records("unit.")) {
            if (unit == null && v.size() > 2 && u[2].equals(v.get(2))) {
                unit = u;
            }
        }
        if (unit == null) {
            unit = new String[] {"1", String.valueOf(v.get(1)), "", "0", "0", "0"};
        }
        String[] profile = world.getProperty("profile." + unit[1], "无|无|0|1|0|0|0").split("\\|");
        p.writeByte(subop);
        p.writeInt(Integer.parseInt(unit[1]));
        if (subop != 1) {
            p.writeInt(Integer.parseInt(unit[5]));
            p.writeInt(0);
            p.writeString(unit[2]);
            p.writeInt(0);
            p.writeString("");
            p.writeInt(0);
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
            String[] stats = pet[3].split(",");
            p.writeByte(stats.length);
            for (String stat : stats) {
                String[] kv = stat.split(":");
                p.writeByte(Integer.parseInt(kv[0]));
                p.writeInt(Integer.parseInt(kv[1]));
            }
        }
        return p;
    }

    /**
     * The shop menu (window 340): 1067/0 {Byte 0, Int level, Str title, Byte count, (Int shop key, Str name)*}
     * from shopmenu.N=menu value|shop key|name, 1067/2 {Byte 2, Int level, Str title}, and 1067/1 (an entry
     * chosen) {Byte 1, Int shop key}, which opens that shop.
     */
    private void shopMenu(OutPacket p, int subop, int level, int value) {
        p.writeByte(subop);
        if (subop == 1) {
            p.writeInt(value);
            return;
        }
        p.writeInt(level);
        p.writeString(world.getProperty("shopmenu.title"));
        if (subop != 0) {
            return;
        }
        List<String[]> entries = new ArrayList<String[]>();
        for (String[] e : records("shopmenu.")) {
            if (Integer.parseInt(e[0]) == value) {
                entries.add(e);
            }
        }
        p.writeByte(entries.size());
        for (String[] e : entries) {
            p.writeInt(Integer.parseInt(e[1]));
            p.writeString(e[2]);
        }
    }

    /**
     * A shop's goods (1033/7): {Byte 7, Int shop, Int count, Int page, Int total, Byte kind, Byte currency 0 silver |
     * 1 crystal | 2 stone, (Int template, Int price, Str name, Byte kind, Short stack, Short level, Int id)*, Str shop name}
     * from goods.N=shop|template|price|name|kind|stack|level|id; one page holds them all.
     */
    private void goods(OutPacket p, int shop, int kind) {
        List<String[]> goods = new ArrayList<String[]>();
        for (String[] g : records("goods.")) {
            if (Integer.parseInt(g[0]) == shop) {
                goods.add(g);
            }
        }
        p.writeByte(7);
        p.writeInt(shop);
        p.writeInt(goods.size());
        p.writeInt(0);
        p.writeInt(goods.size());
        p.writeByte(kind);
        p.writeByte(shop == 0 ? 0 : shop / 1000 % 2 != 0 ? 1 : 2);
        for (String[] g : goods) {
            p.writeInt(Integer.parseInt(g[1]));
            p.writeInt(Integer.parseInt(g[2]));
            p.writeString(g[3]);
            p.writeByte(Integer.parseInt(g[4]));
            p.writeShort(Integer.parseInt(g[5]));
            p.writeShort(Integer.parseInt(g[6]));
            p.writeInt(Integer.parseInt(g[7]));
        }
        p.writeString(world.getProperty("shopmenu.title"));
    }

    /** Buying (1100 action 1, value = the goods id, extra = how many) puts the goods in the bag as a new item. */
    private boolean buy(int goodsId, int count) {
        for (String[] g : records("goods.")) {
            if (Integer.parseInt(g[7]) == goodsId) {
                int n = records("item.").size() + 1;
                int id = Integer.parseInt(world.getProperty("nextItemId"));
                world.setProperty("nextItemId", String.valueOf(id + 1));
                world.setProperty("item." + n, id + "|" + g[1] + "|" + g[3] + "|" + count + "|" + g[5] + "|0|0");
                return true;
            }
        }
        return false;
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
