// Stand-in for the game's login and map server (not part of the client): it speaks the client's
// wire format on this machine and answers the start path (1504, 5005, 1077, 1051, 1080, 1003),
// chat lines (2000-2029), the bag and friends (1009, 1019 pushes; using an item, 1009/4) and the
// mails (1500/12, 13), the role's stats (1039/1), the units of the map (1001/1 pushes), talking
// to an NPC (2027/1), the team (1023/1, 2, 3) and the tasks (1403/6) from world.properties and
// from what the requests carry. Requests it has no answer for get none.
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
            if (((Byte) v.get(0)).intValue() != 1) {
                return replies;
            }
            stats(p);
            break;
        case 1023:
            if (!team(p, v)) {
                return replies;
            }
            break;
        case 1403:
            return taskRequest(p, v);
        case 1145:
            return travel(p, ((Integer) v.get(1)).intValue(), ((Byte) v.get(2)).intValue(), ((Byte) v.get(3)).intValue());
        case 2027:
            return talk(p, v);
        case 1153:
            return dungeon(p, v);
        case 1061:
            activities(p, v);
            break;
        case 1095:
            arena(p, v);
            break;
        case 1094:
            duel(p, v);
            break;
        case 1519:
            p.writeByte(2);
            List<String[]> teams = records("bracket.");
            p.writeByte(teams.size());
            for (String[] t : teams) {
                p.writeInt(Integer.parseInt(t[0]));
                p.writeString(t[1]);
                p.writeInt(Integer.parseInt(t[2]));
                p.writeInt(Integer.parseInt(t[3]));
            }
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
        case 1032:
            if (!itemInfo(p, v)) {
                return replies;
            }
            break;
        case 1500: {
            int subop = ((Byte) v.get(0)).intValue();
            if (subop == 12) {
                mailPage(p, ((Byte) v.get(1)).intValue(), ((Byte) v.get(2)).intValue());
            } else if (subop != 13 || !readMail(p, ((Integer) v.get(1)).intValue())) {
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
        default:
            if (opcode == 1010 && systemCommand(p, v)) {
                break;
            }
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

    /**
     * The system commands of 1010 {Short sub-op, ..}: 11 the world map {Short 11, Int size of the client's copy}
     * answered {Short 11, Bytes mapworld records} unless the sizes match, then {Short 11}; 97 a region tapped
     * {Short 97, Int mapId} answered {Short 97, Int mapId, Str text}.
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
        return false;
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
        int page = ((Byte) v.get(1)).intValue(), size = ((Byte) v.get(2)).intValue();
        int from = Math.min(help.size(), page * size), to = Math.min(help.size(), from + size);
        p.writeShort(help.size());
        p.writeByte(page);
        p.writeByte(to - from);
        for (String[] h : help.subList(from, to)) {
            p.writeString(h[0]);
        }
    }

    /** Notices (1059): {Byte 0} the list of notice.N=id|title|text, {Byte 1, Int id} one notice's text. */
    private boolean notice(OutPacket p, List<Object> v) {
        List<String[]> notices = records("notice.");
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop);
        if (subop == 0) {
            p.writeByte(notices.size());
            for (String[] n : notices) {
                p.writeInt(Integer.parseInt(n[0]));
                p.writeString(n[1]);
            }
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
                replies.add(mapEntry(role, "map."));
                replies.addAll(units("unit."));
                replies.add(bag());
                replies.add(equipment());
                replies.add(pets());
                OutPacket stats = new OutPacket(1039);
                stats(stats);
                replies.add(stats);
                replies.add(friends());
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
            if (Integer.parseInt(t[0]) == category && t[5].compareTo("1") >= 0 && t[5].compareTo("4") <= 0) {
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

    /**
     * Talking to an NPC (2027 {Byte 1, Int npcId}): a task under way whose target it is is done
     * (state 2); the reply opens window 6 with its words and options (option.N=npc|id|caption|answer),
     * then 1403/10 lists the tasks it offers (state 0) or takes back (state 2) by taskinfo's giver.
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
        case 8: // {Int level, Int id}: accepted from the role's level on
            changeTask(p, ((Integer) v.get(2)).intValue(), ((Integer) v.get(1)).intValue(), 1);
            break;
        case 16: // {Int id, Int reward, Int level, Int pet}: handed in
            changeTask(p, ((Integer) v.get(1)).intValue(), ((Integer) v.get(3)).intValue(), 5);
            break;
        case 11: { // {Int task, Int npc}: offered (state 0), under way or taken back (state 2)
            String[] t = findTask(((Integer) v.get(1)).intValue());
            taskDetail(p, t == null || t[5].equals("0") ? 12 : t[5].equals("2") ? 14 : 13, String.valueOf(v.get(1)));
            break;
        }
        case 15:
        case 22:
            taskDetail(p, subop, String.valueOf(v.get(1)));
            break;
        case 52:
            taskDetail(p, 15, String.valueOf(v.get(1)));
            break;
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

    /** taskinfo.ID=giver npc|title|desc|target|completion|daily count|note|pet type|countdown s|items|rewards, lists as id:name:icon,... or -. */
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

    /** A page of spirit tasks (spirit.N=id|name|status 0-4|map|x|y|npc): {Byte 50, Short total, Byte n, (Int id, Str name, Byte status, Int map, Byte x, Byte y, Int npc)*}. */
    private void spiritTasks(OutPacket p, int page, int size) {
        List<String[]> tasks = records("spirit.");
        int from = Math.min(tasks.size(), page * size);
        int to = Math.min(tasks.size(), from + size);
        p.writeByte(50);
        p.writeShort(tasks.size());
        p.writeByte(to - from);
        for (String[] t : tasks.subList(from, to)) {
            p.writeInt(Integer.parseInt(t[0]));
            p.writeString(t[1]);
            p.writeByte(Integer.parseInt(t[2]));
            p.writeInt(Integer.parseInt(t[3]));
            p.writeByte(Integer.parseInt(t[4]));
            p.writeByte(Integer.parseInt(t[5]));
            p.writeInt(Integer.parseInt(t[6]));
        }
    }

    /**
     * Travel (1145 {Byte 0, Int map, Byte x, Byte y[, Int target]}, also the scroll): the 1001 entry
     * of that map of world.properties (map. or map2.) at x, y and its units (unit. or map2.unit.);
     * {Byte 0} for a map it does not know.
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
            int size = ((Byte) v.get(2)).intValue();
            int from = Math.min(dungeons.size(), ((Byte) v.get(1)).intValue() * size);
            List<String[]> page = dungeons.subList(from, Math.min(dungeons.size(), from + size));
            p.writeShort(dungeons.size());
            p.writeByte(page.size());
            for (String[] d : page) {
                p.writeInt(Integer.parseInt(d[0]));
                p.writeInt(Integer.parseInt(d[1]));
                p.writeString(d[2]);
                p.writeString(d[3]);
                p.writeString(d[4]);
            }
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
            p.writeByte(tab.size());
            for (String[] t : tab) {
                p.writeInt(Integer.parseInt(t[1]));
                p.writeString(t[2]);
                if (subop == 0) {
                    p.writeInt(Integer.parseInt(t[3]));
                }
                p.writeString("");
            }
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
     * {a sub-level, b window} that window's list; 31 {a id} its desc; 33 {a id} a start, answered by 32
     * with the kind 1; 34 {a id} its drops. Each but 34 names the window it goes to.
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
            p.writeByte(drops.size());
            for (String[] d : drops) {
                p.writeInt(Integer.parseInt(d[1]));
                p.writeString(d[2]);
                p.writeInt(Integer.parseInt(d[3]));
                p.writeString(d[4]);
            }
            return;
        }
        List<String[]> list = new ArrayList<String[]>();
        for (String[] c : records("challenge.")) {
            if (subop == 30 ? Integer.parseInt(c[0]) == b : Integer.parseInt(c[1]) == a) {
                list.add(c);
            }
        }
        if (subop == 30) {
            p.writeInt(b);
            p.writeString(world.getProperty("challenge.title." + b, ""));
            p.writeByte(list.size());
            for (String[] c : list) {
                p.writeInt(Integer.parseInt(c[1]));
                p.writeString(c[2]);
                for (int i = 3; i <= 6; i++) {
                    p.writeInt(Integer.parseInt(c[i]));
                }
            }
            return;
        }
        String[] c = list.isEmpty() ? new String[] {"0", String.valueOf(a), "", "0", "0", "0", "0", ""} : list.get(0);
        p.writeInt(Integer.parseInt(c[0]));
        p.writeInt(a);
        if (subop == 31) {
            p.writeString(c[7]);
        } else {
            p.writeByte(1);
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
        int size = ((Byte) v.get(3)).intValue();
        int from = Math.min(rows.size(), ((Byte) v.get(2)).intValue() * size);
        List<String[]> page = rows.subList(from, Math.min(rows.size(), from + size));
        p.writeByte(((Byte) v.get(1)).intValue());
        p.writeByte(rows.size());
        p.writeByte(page.size());
        for (String[] a : page) {
            p.writeInt(Integer.parseInt(a[1]));
            p.writeString(a[2]);
            p.writeString(a[3]);
        }
    }

    /**
     * The arena (1095; arena.rank, arena.win, arena.N=id|rank|name|score|detail, arena.summary, arenalog.N=text,
     * arena.teleport) and the offering (offering.silver, offering.crystal, offering.title, offering.desc,
     * offering.N=level|effect, offering.count): 0, 5 {Byte page, Byte size} a page; 1, 2 the records; 6 an
     * offering, answered by 7; 8 the teleport's answer.
     */
    private void arena(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        p.writeByte(subop == 6 ? 7 : subop);
        if (subop == 0) {
            List<String[]> rows = records("arena.");
            p.writeShort(Integer.parseInt(world.getProperty("arena.rank")));
            p.writeInt(Integer.parseInt(world.getProperty("arena.win")));
            p.writeShort(rows.size());
            p.writeByte(rows.size());
            for (String[] r : rows) {
                p.writeInt(Integer.parseInt(r[0]));
                p.writeInt(Integer.parseInt(r[1]));
                p.writeString(r[2]);
                p.writeInt(Integer.parseInt(r[3]));
                p.writeString(r[4]);
            }
        } else if (subop == 1 || subop == 8) {
            p.writeString(world.getProperty(subop == 1 ? "arena.summary" : "arena.teleport"));
        } else if (subop == 2) {
            List<String[]> log = records("arenalog.");
            p.writeByte(log.size());
            p.writeByte(log.size());
            for (String[] line : log) {
                p.writeString(line[0]);
            }
        } else if (subop == 5) {
            List<String[]> levels = records("offering.");
            p.writeShort(Integer.parseInt(world.getProperty("offering.silver")));
            p.writeShort(Integer.parseInt(world.getProperty("offering.crystal")));
            p.writeString(world.getProperty("offering.title"));
            p.writeString(world.getProperty("offering.desc"));
            p.writeByte(levels.size());
            p.writeByte(levels.size());
            for (String[] l : levels) {
                p.writeString(l[0]);
                p.writeString(l[1]);
            }
        } else if (subop == 6) {
            int count = Integer.parseInt(world.getProperty("offering.count")) + 1;
            world.setProperty("offering.count", String.valueOf(count));
            p.writeString((((Byte) v.get(1)).intValue() == 1 ? "银两" : "仙晶") + "拜祭成功，今日已拜祭" + count + "次");
        }
    }

    /**
     * 斗法道会 (1094; duel.used, duel.limit, duel.win, duel.N=id|rank|name|level|desc, duel.record): 0 the list,
     * 1 {Int id} a challenge (one try more, the list again), 2 {Int id, Byte row} a desc, 3 the reward shop,
     * 8 the record. Other sub-ops (511's 4, 5) get none.
     */
    private void duel(OutPacket p, List<Object> v) {
        int subop = ((Byte) v.get(0)).intValue();
        List<String[]> rows = records("duel.");
        if (subop == 1) {
            world.setProperty("duel.used", String.valueOf(Integer.parseInt(world.getProperty("duel.used")) + 1));
            subop = 0;
        }
        p.writeByte(subop);
        if (subop == 0) {
            p.writeByte(Integer.parseInt(world.getProperty("duel.used")));
            p.writeByte(Integer.parseInt(world.getProperty("duel.limit")));
            p.writeByte(rows.size());
            for (String[] r : rows) {
                p.writeInt(Integer.parseInt(r[0]));
                p.writeInt(Integer.parseInt(r[1]));
                p.writeString(r[2]);
                p.writeInt(Integer.parseInt(r[3]));
                p.writeString("");
            }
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
            replies.add(mapEntry(findRole(world.getProperty("session.account"), Integer.parseInt(world.getProperty("session.role"))), "map."));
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

    /**
     * An item's details (1032 {Byte 2, Int id}), of a bag item or a worn piece: {Byte 2, Int template, Short icon 0,
     * Str lines joined by "_"}, the first line following the name (the count), then the count or level and maker,
     * then itemtext.TEMPLATE.
     */
    private boolean itemInfo(OutPacket p, List<Object> v) {
        if (!(v.get(0) instanceof Byte) || ((Byte) v.get(0)).intValue() != 2) {
            return false;
        }
        String id = String.valueOf(v.get(1));
        String lines = null;
        String template = null;
        for (String[] item : records("item.")) {
            if (item[0].equals(id)) {
                template = item[1];
                lines = "x" + item[3] + "_数量：" + item[3] + "/" + item[4];
            }
        }
        for (String[] e : records("equip.")) {
            if (e[0].equals(id)) {
                template = e[1];
                lines = "_等级：" + e[5] + "_制造者：" + e[4];
            }
        }
        if (template == null) {
            return false;
        }
        p.writeByte(2);
        p.writeInt(Integer.parseInt(template));
        p.writeShort(0);
        p.writeString(lines + "_" + world.getProperty("itemtext." + template, ""));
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
