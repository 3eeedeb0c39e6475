/*
 * Stand-in: the installer's agent on a server (its NIAGENT, NISP and NISP2 providers behind the
 * server's NCP extension). Not the vendor's code. A request, as RemoteNLMProxy builds it, is a
 * one-byte provider name length, the name, a 4-byte big-endian command and the data in the
 * NISByteArray encoding; the answer is the provider code and the system code (4 bytes each,
 * big-endian), then the data. The agent carries the requests out on this machine: the server's
 * modules and processes, its DOS partition and volumes as the folders that the setting names
 * (StandIn), CPDATA keys, the zip fast copy; it logs its console to the file the setting names.
 */
package com.novell.service.standin;

import com.novell.application.install.util.NISByteArrayInputStream;
import com.novell.application.install.util.NISByteArrayOutputStream;
import com.novell.service.ncpext.NCPExtensionDirContext;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.ServiceUnavailableException;

public class Agent implements NCPExtensionDirContext
{
  // Provider codes, as RemoteNLMProxy reads them.
  private static final int FAILED = -1, PONG = 3, SPAWN_NLM_ERROR = 1, NLM_NOT_LOADED = 2, NLM_LOADED = 3,
    NLM_UNLOADED = 4, UNKNOWN_NIAGENT_VERB = 6, UNKNOWN_NISP_VERB = 7;
  // System codes.
  private static final int PARSING_ERROR = 0xea04, PROVIDER_NOT_REGISTERED = 0xea05;
  // States of the zip fast copy, as ZipFileGroup reads them.
  private static final int CONFLICT = 10, WORKING = 11, LISTING = 13, COPY_FAILED = 14, COPY_DONE = 15;
  private static final String BYTES = "ISO-8859-1";

  private static final Map<String, Agent> agents = new HashMap<String, Agent>();

  private final String server;
  /** Loaded modules by NAME.EXT, with the process of one that runs as a program (else null). */
  private final Map<String, Process> modules = new LinkedHashMap<String, Process>();
  private final List<Process> javas = new ArrayList<Process>();
  private final Properties cpdata = new Properties();
  private InputStream reader;
  private OutputStream writer;
  private String[] listing;
  private int listed;
  private Copy copy;
  private long downAt, upAt;

  /** The agent of a server of the setting (one per server for the process), or null. */
  public static synchronized Agent forServer(String name)
  {
    String s = StandIn.server(name);
    if (s == null) return null;
    Agent a = agents.get(s);
    if (a == null) agents.put(s, a = new Agent(s));
    return a;
  }

  private Agent(String server)
  {
    this.server = server;
    boot();
  }

  /** False while the server is down, or restarting (restartDelay ms after it went down). */
  public synchronized boolean isUp()
  {
    long now = System.currentTimeMillis();
    if (downAt != 0 && now >= downAt)
    {
      downAt = 0;
      boot();
      StandInSession.endLogins(server);
    }
    return now >= upAt;
  }

  public synchronized boolean isLoaded(String module)
  {
    String n = name(module);
    Process p = modules.get(n);
    if (p != null && !p.isAlive())
    {
      modules.remove(n);
      log("UNLOAD " + n + " (ended, exit code " + p.exitValue() + ")");
    }
    return modules.containsKey(n);
  }

  public synchronized void loadModule(String name)
  {
    up();
    try { load(name); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public synchronized void unloadModule(String name)
  {
    up();
    if (!unload(name)) throw new IllegalStateException(name + " is not loaded on " + server);
  }

  public synchronized byte[] send(byte[] buffer, int responseSize) throws Exception
  {
    if (!isUp()) throw new ServiceUnavailableException(server + " does not answer");
    int n = buffer[0] & 0xff;
    String provider = new String(buffer, 1, n, BYTES).toUpperCase();
    int command = ByteBuffer.wrap(buffer, 1 + n, 4).getInt();
    byte[] data = Arrays.copyOfRange(buffer, 5 + n, buffer.length);
    NISByteArrayOutputStream out = new NISByteArrayOutputStream(1);
    int code = 0, sys = 0;
    try
    {
      if (!isLoaded(provider)) sys = PROVIDER_NOT_REGISTERED;
      else if (provider.equals("NIAGENT")) code = agent(command, data);
      else if (provider.equals("NISP2") && (command == 1 || command == 4 || command == 5 || command == 40 || command == 41))
        code = copy(command, data, responseSize - 8, out);
      else code = nisp(command, data, responseSize - 8, out);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      sys = PARSING_ERROR;
      out.reset();
    }
    catch (Exception e)
    {
      if (!(e instanceof FileNotFoundException))
        System.out.println("Agent(" + server + "): " + provider + " command " + command + ": " + e);
      code = FAILED;
      out.reset();
    }
    ByteBuffer answer = ByteBuffer.allocate(Math.max(8, Math.min(8 + out.size(), responseSize)));
    answer.putInt(code).putInt(sys).put(out.toByteArray(), 0, answer.remaining());
    return answer.array();
  }

  private int agent(int command, byte[] data) throws IOException
  {
    switch (command)
    {
      case 2: return PONG;
      case 1:
        try { load(new String(data)); }
        catch (IOException e) { return SPAWN_NLM_ERROR; }
        return NLM_LOADED;
      case 4: return unload(new String(data)) ? NLM_UNLOADED : NLM_NOT_LOADED;
      case 7:   // unloads the NISP providers
        for (String m : new ArrayList<String>(modules.keySet()))
          if (m.startsWith("NISP")) unload(m);
        return 0;
      default: return UNKNOWN_NIAGENT_VERB;
    }
  }

  private int nisp(int command, byte[] data, int room, NISByteArrayOutputStream out) throws Exception
  {
    NISByteArrayInputStream in = new NISByteArrayInputStream(1, data);
    NISByteArrayInputStream bytes = new NISByteArrayInputStream(BYTES, 1, data);
    Calendar cal = Calendar.getInstance();
    File f;
    switch (command)
    {
      case 2: return PONG;
      case 5: return down(data, true);
      case 90: return down(data, false);
      case 7: log("BROADCAST " + new String(data)); return 0;
      case 8: return console(new String(data));
      case 9: return isLoaded(new String(data)) ? 1 : 0;
      case 70: return 1;   // this agent's logins take any characters
      case 10:   // the DOS folder the server started from (the one holding SERVER.EXE)
        File dos = under(StandIn.dos(server), "", true);
        String at = child(dos, "server.exe").isFile() ? "" : null;
        for (String s : names(dos))
          if (at == null && child(child(dos, s), "server.exe").isFile()) at = s;
        if (at == null) return FAILED;
        out.writeBytes(("C:\\" + at).getBytes());
        return 0;
      case 11:   // a DOS file to SYS:SYSTEM
        f = existing(new String(data));
        Files.copy(f.toPath(), sys("system/" + f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return 0;
      case 12:   // from SYS:SYSTEM to the DOS file of the same name
        f = file(new String(data), server);
        Files.copy(under(StandIn.volume(server, "sys"), "system/" + f.getName(), true).toPath(), f.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
        return 0;
      case 13:
        String p = in.getPathString(), name = in.getPathString();
        existing(name.length() == 0 ? p : p + "\\" + name);
        return 0;
      case 14:
        f = existing(in.getPathString());
        return check(f.setWritable((in.getInt() & 1) == 0));
      case 15:
        f = existing(in.getPathString());
        out.putInt((readOnly(f) ? 1 : 0) | (f.isHidden() ? 2 : 0) | (f.isDirectory() ? 0x10 : 0));
        return 0;
      case 16:
        f = existing(in.getPathString());
        int d = in.getInt(), t = in.getInt();
        cal.clear();
        cal.set((d >> 9) + 1980, ((d >> 5) & 15) - 1, d & 31, t >> 11, (t >> 5) & 63, (t & 31) << 1);
        return check(f.setLastModified(cal.getTimeInMillis()));
      case 17:
        cal.setTimeInMillis(existing(in.getPathString()).lastModified());
        out.putShort((short)(((cal.get(Calendar.YEAR) - 1980) << 9) | ((cal.get(Calendar.MONTH) + 1) << 5)
          | cal.get(Calendar.DAY_OF_MONTH)));
        out.putShort((short)((cal.get(Calendar.HOUR_OF_DAY) << 11) | (cal.get(Calendar.MINUTE) << 5)
          | (cal.get(Calendar.SECOND) >> 1)));
        return 0;
      case 18: out.putInt(cap(existing(in.getPathString()).length())); return 0;
      case 19:
        f = existing(in.getPathString());
        String to = in.getPathString();
        return check(f.renameTo(to.indexOf(':') >= 0 ? file(to, server) : under(f.getParentFile(), to, false)));
      case 47:
        f = existing(in.getPathString());
        return check(f.setLastModified(existing(in.getPathString()).lastModified()));
      case 25:
        f = file(in.getPathString(), server);
        f.mkdirs();
        return check(f.isDirectory());
      case 26: return file(in.getPathString(), server).isDirectory() ? 1 : 0;
      case 27:   // pages of names: 1 when more follow, 0 on the last
        p = in.getPathString();
        if (in.getInt() == 0)
        {
          listing = names(existing(p));
          listed = 0;
        }
        else if (listing == null) return FAILED;
        listed = put(listing, listed, room, out);
        return listed < listing.length ? 1 : 0;
      case 42: put(names(existing(in.getPathString())), 0, room, out); return 0;
      case 28: return check(existing(in.getPathString()).delete());
      case 29: case 30: case 31: case 32:
        FileStore store = Files.getFileStore(existing(in.getPathString()).toPath());
        long block = store.getBlockSize(), free = store.getUsableSpace();
        out.putInt(cap(command == 29 ? free / block : command == 30 ? block : command == 31 ? free
          : store.getTotalSpace() / block));
        return 0;
      case 41:
        try (InputStream i = new FileInputStream(existing(in.getPathString()))) { out.writeBytes(i.readNBytes(room)); }
        return 0;
      case 43:   // one file open to read and one to write; 44 closes, 45 reads and 46 writes them
        p = in.getPathString();
        if (in.getInt() == 1)
        {
          close(true);
          reader = new FileInputStream(existing(p));
        }
        else
        {
          close(false);
          writer = new FileOutputStream(file(p, server));
        }
        return 0;
      case 44: return check(close(in.getInt() == 1));
      case 45:
        if (reader == null) return FAILED;
        out.writeBytes(reader.readNBytes(room));
        return 0;
      case 46:
        if (writer == null) return FAILED;
        writer.write(data);
        return 0;
      case 48:   // runs this machine's java, with the volume paths among the arguments made local
        String[] w = in.getPathString().trim().split("\\s+");
        List<String> cmd = new ArrayList<String>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (int i = name(w[0]).equals("JAVA.NLM") ? 1 : 0; i < w.length; i++) cmd.add(local(w[i]));
        log("JAVA " + String.join(" ", w));
        javas.add(start(cmd));
        return 0;
      case 49: return javas.isEmpty() || !javas.get(javas.size() - 1).isAlive() ? 0 : 1;
      case 60: return registry(bytes, out);
      case 61:
        store = Files.getFileStore(under(StandIn.volume(server, "sys"), "", true).toPath());
        out.putInt(cap(store.getTotalSpace() / 1024));
        out.putInt(cap(store.getUsableSpace() / 1024));
        return 0;
      case 101:
        String[] ip = StandIn.get("server." + server + ".address").trim().split("\\.");
        if (ip.length != 4) return FAILED;
        for (String b : ip) out.putByte((byte)Integer.parseInt(b));
        return 0;
      case 110:
        String v = cpdata.getProperty(bytes.getString());
        if (v == null) return FAILED;
        out.writeBytes(v.getBytes(BYTES));
        return 0;
      case 111: cpdata.setProperty(bytes.getString(), bytes.getString()); return 0;
      case 112: return cpdata.remove(bytes.getString()) != null ? 0 : FAILED;
      case 113:
        try (OutputStream o = new FileOutputStream(sys("system/cpdata.sav"))) { cpdata.store(o, server + " CPDATA"); }
        return 0;
      case 114:
        try (InputStream i = new FileInputStream(sys("system/cpdata.sav"))) { cpdata.load(i); }
        return 0;
      case 115: return check(sys("system/cpdata.sav").delete());
      default: return UNKNOWN_NISP_VERB;
    }
  }

  /** The strings GET key, SET key value or DELETE key on the server's registry (SYS:SYSTEM/REGISTRY.DAT). */
  private int registry(NISByteArrayInputStream in, NISByteArrayOutputStream out) throws IOException
  {
    String verb = in.getString(), key = in.getString();
    File f = sys("system/registry.dat");
    Properties r = new Properties();
    if (f.exists())
      try (InputStream i = new FileInputStream(f)) { r.load(i); }
    if (verb.equalsIgnoreCase("GET"))
    {
      if (r.getProperty(key) == null) return FAILED;
      out.putString(r.getProperty(key), BYTES);
      return 0;
    }
    if (verb.equalsIgnoreCase("SET")) r.setProperty(key, in.getString());
    else if (!verb.equalsIgnoreCase("DELETE")) return UNKNOWN_NISP_VERB;
    else if (r.remove(key) == null) return FAILED;
    try (OutputStream o = new FileOutputStream(f)) { r.store(o, server + " registry"); }
    return 0;
  }

  /** Console commands are logged; LOAD, UNLOAD, DOWN and RESTART SERVER are carried out. */
  private int console(String line) throws IOException
  {
    log("CONSOLE " + line);
    String[] w = line.trim().split("\\s+", 2);
    if (w.length == 2 && w[0].equalsIgnoreCase("LOAD")) load(w[1]);
    else if (w.length == 2 && w[0].equalsIgnoreCase("UNLOAD")) unload(w[1]);
    else if (line.trim().equalsIgnoreCase("DOWN")) down(new byte[0], false);
    else if (line.trim().replaceAll("\\s+", " ").equalsIgnoreCase("RESTART SERVER")) down(new byte[0], true);
    return 0;
  }

  /** Down or restart after the delay (seconds, big-endian) that the request holds. */
  private int down(byte[] data, boolean restart)
  {
    int delay = data.length < 4 ? 0 : ByteBuffer.wrap(data).getInt();
    log((restart ? "RESTART SERVER" : "DOWN") + (delay > 0 ? " in " + delay + " s" : ""));
    downAt = System.currentTimeMillis() + delay * 1000L;
    upAt = restart ? downAt + Long.parseLong(StandIn.get("server." + server + ".restartDelay", "0").trim())
      : Long.MAX_VALUE;
    return 0;
  }

  /** The server (re)starts: its programs end, files close and the setting's modules are loaded. */
  private void boot()
  {
    for (Process p : modules.values())
      if (p != null) p.destroy();
    for (Process p : javas) p.destroy();
    modules.clear();
    javas.clear();
    cpdata.clear();
    listing = null;
    try
    {
      close(true);
      close(false);
    }
    catch (IOException e)
    {
      System.out.println("Agent(" + server + "): closing files: " + e);
    }
    if (copy != null)
    {
      copy.cancelled = true;
      notifyAll();
    }
    copy = null;
    for (String m : StandIn.list("server." + server + ".modules")) modules.put(name(m), null);
  }

  private void up()
  {
    if (!isUp()) throw new IllegalStateException(server + " is down");
  }

  /**
   * Loads a module: a name or a path on a volume (which must exist), then its arguments. A module
   * file that this machine can execute runs as a process, with the volume paths among its arguments
   * made local, and is loaded while it runs; any other stays loaded until it is unloaded.
   */
  private void load(String line) throws IOException
  {
    String[] w = line.trim().split("\\s+");
    String name = name(w[0]);
    File f = w[0].indexOf(':') > 0 ? file(w[0], server) : null;
    if (f != null && !f.isFile()) throw new FileNotFoundException(w[0]);
    if (isLoaded(name)) return;
    Process p = null;
    if (f != null && f.canExecute())
    {
      w[0] = f.getPath();
      for (int i = 1; i < w.length; i++) w[i] = local(w[i]);
      p = start(Arrays.asList(w));
    }
    log("LOAD " + line.trim());
    modules.put(name, p);
  }

  private boolean unload(String module)
  {
    String n = name(module);
    if (!isLoaded(n)) return false;
    Process p = modules.remove(n);
    if (p != null) p.destroy();
    log("UNLOAD " + n);
    return true;
  }

  /** NAME.EXT of a module given by name or path, then maybe arguments (.NLM when it has no extension). */
  private static String name(String module)
  {
    String n = module.trim().split("\\s+")[0];
    n = n.substring(Math.max(n.lastIndexOf(':'), Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'))) + 1).toUpperCase();
    return n.indexOf('.') < 0 ? n + ".NLM" : n;
  }

  private Process start(List<String> command) throws IOException
  {
    ProcessBuilder b = new ProcessBuilder(command).redirectErrorStream(true);
    File sys = StandIn.volume(server, "sys");
    if (sys != null) b.directory(sys);
    File log = console();
    b.redirectOutput(log == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.appendTo(log));
    Process p = b.start();
    p.getOutputStream().close();
    return p;
  }

  /** A volume path (vol:/path) or a rooted one (/path, which is on sys, the server's root) made local. */
  private String local(String arg)
  {
    if (arg.startsWith("/") && StandIn.volume(server, "sys") != null)
      return new File(StandIn.volume(server, "sys"), arg).getPath();
    try { return arg.indexOf(':') > 0 ? file(arg, server).getPath() : arg; }
    catch (IOException e) { return arg; }
  }

  private File console()
  {
    String c = StandIn.get("server." + server + ".console");
    return c == null ? null : new File(c);
  }

  private void log(String line)
  {
    File f = console();
    if (f == null) return;
    try (Writer w = new FileWriter(f, true)) { w.write(String.format("%tF %<tT %s%n", new Date(), line)); }
    catch (IOException e) { System.out.println("Agent(" + server + "): cannot log to " + f + ": " + e); }
  }

  /**
   * The local file of a path as the requests carry it: C:\... on the server's DOS folder, or
   * VOL:path, SERVER/VOL:path or [netware://]Servers/SERVER/FileSystem/VOL/path on a volume folder.
   */
  private static File file(String path, String server) throws FileNotFoundException
  {
    String p = path.replace('\\', '/');
    if (p.regionMatches(true, 0, "netware://", 0, 10)) p = p.substring(10);
    File base = null;
    int c = p.indexOf(':');
    if (p.regionMatches(true, 0, "Servers/", 0, 8))
    {
      String[] s = (p.substring(8) + "/").split("/", 4);
      if (s.length == 4) base = StandIn.volume(s[0], s[2]);
      p = s[s.length - 1];
    }
    else if (c > 0)
    {
      String v = p.substring(0, c);
      int s = v.lastIndexOf('/');
      if (s >= 0)
      {
        server = v.substring(0, s);
        v = v.substring(s + 1);
      }
      base = v.length() == 1 ? StandIn.dos(server) : StandIn.volume(server, v);
      p = p.substring(c + 1);
    }
    if (base == null) throw new FileNotFoundException(path + ": no such volume on this machine");
    return under(base, p, false);
  }

  /** A path below a folder, with names matched regardless of case; it may not climb out of it. */
  private static File under(File base, String path, boolean exists) throws FileNotFoundException
  {
    if (base == null) throw new FileNotFoundException(path);
    for (String part : path.replace('\\', '/').split("/"))
    {
      if (part.equals("..")) throw new FileNotFoundException(path + ": outside " + base);
      if (part.length() > 0 && !part.equals(".")) base = child(base, part);
    }
    if (exists && !base.exists()) throw new FileNotFoundException(base.getPath());
    return base;
  }

  private static File child(File dir, String name)
  {
    File f = new File(dir, name);
    String[] names = f.exists() ? null : dir.list();
    if (names != null)
      for (String n : names)
        if (n.equalsIgnoreCase(name)) return new File(dir, n);
    return f;
  }

  private File existing(String path) throws FileNotFoundException
  {
    File f = file(path, server);
    if (!f.exists()) throw new FileNotFoundException(f.getPath());
    return f;
  }

  private File sys(String path) throws FileNotFoundException
  {
    File f = under(StandIn.volume(server, "sys"), path, false);
    f.getParentFile().mkdirs();
    return f;
  }

  private static String[] names(File dir) throws FileNotFoundException
  {
    String[] names = dir.list();
    if (names == null) throw new FileNotFoundException(dir + " is not a folder");
    Arrays.sort(names);
    return names;
  }

  /** Puts the names from the index on while they fit; returns the index of the first left out. */
  private static int put(String[] names, int i, int room, NISByteArrayOutputStream out) throws IOException
  {
    for (; i < names.length && out.size() + names[i].getBytes().length + 4 <= room; i++)
      out.putPathString(names[i]);
    return i;
  }

  private boolean close(boolean read) throws IOException
  {
    Closeable c = read ? reader : writer;
    if (read) reader = null;
    else writer = null;
    if (c != null) c.close();
    return c != null;
  }

  /** Without the owner's right to write (which File.canWrite does not tell for root). */
  public static boolean readOnly(File f)
  {
    try { return !Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE); }
    catch (IOException | UnsupportedOperationException e) { return !f.canWrite(); }
  }

  private static int check(boolean done) throws IOException
  {
    if (!done) throw new IOException("refused by this machine");
    return 0;
  }

  private static int cap(long value)
  {
    return (int)Math.min(value, Integer.MAX_VALUE);
  }

  /**
   * The zip fast copy (NISP2). 40 starts it with the strings source server, zip path, destination
   * server, destination path, then the ints report (1: names as they are copied) and attributes
   * (bit n for the attribute BitSet's bit n; bit 4 clear makes the files read-only), then the string
   * exclude list (folders of the zip left out, separated by ';'). Entries with ".." and those that
   * the zip's .zsp file beside it (named up to the first dot) holds are left out too. Each status
   * poll (1) answers LISTING or, at the end, COPY_DONE with the files not yet reported (name
   * relative to the destination, then size), WORKING, CONFLICT with the name of a file that
   * exists, or COPY_FAILED. 5 answers a conflict with the ints cancel (not 0 cancels the copy) and
   * replace (not 0 replaces the file, 0 keeps it); 4 cancels. 41 starts the fast copy of files in
   * the same layout, where the zip path is a folder, then the strings pattern (a file name, or with
   * * and ? the names of the folder's files it matches, without regard to case) and the name the file
   * gets (the pattern: each keeps its own).
   */
  private int copy(int command, byte[] data, int room, NISByteArrayOutputStream out) throws IOException
  {
    NISByteArrayInputStream in = new NISByteArrayInputStream(1, data);
    Copy c = copy;
    if (command == 40 || command == 41)
    {
      String from = in.getString();
      File zip = file(in.getPathString(), from);
      String dest = in.getString();
      File to = file(in.getPathString(), dest);
      boolean report = in.getInt() != 0;
      boolean writable = (in.getInt() & 0x10) != 0;
      List<String> skip = new ArrayList<String>();
      for (String x : in.getString().split(";"))
        if (x.trim().length() > 0) skip.add(x.trim().replace('\\', '/').replaceAll("^/+|/+$", "").toLowerCase() + "/");
      if (command == 41)
      {
        if (!zip.isDirectory() || !(to.isDirectory() || to.mkdirs())) return FAILED;
        if (c != null) c.cancelled = true;
        notifyAll();
        copy = new FileCopy(zip, to, report, writable, in.getPathString(), in.getPathString());
        copy.start();
        return 0;
      }
      if (!zip.isFile() || !(to.isDirectory() || to.mkdirs())) return FAILED;
      File zsp = new File(zip.getParentFile(), zip.getName().split("\\.")[0] + ".zsp");
      for (File f : zip.getParentFile().listFiles())
        if (f.getName().equalsIgnoreCase(zsp.getName()) && !f.equals(zip))
          try (ZipFile z = new ZipFile(f))
          {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); )
            {
              ZipEntry e = en.nextElement();
              if (!e.isDirectory()) skip.add(e.getName().replace('\\', '/').replaceAll("^/+", "").toLowerCase());
            }
          }
      if (c != null) c.cancelled = true;
      notifyAll();
      copy = new Copy(zip, to, report, writable, skip);
      copy.start();
      return 0;
    }
    if (c == null) return command == 1 ? COPY_FAILED : FAILED;
    if (command == 4) c.cancelled = true;
    if (command == 5)
    {
      if (c.conflict == null) return FAILED;
      if (in.getInt() != 0) c.cancelled = true;
      c.answer = in.getInt();
    }
    notifyAll();
    if (command != 1) return 0;
    if (c.failed || c.cancelled) return COPY_FAILED;
    if (c.conflict != null && c.answer < 0)
    {
      out.putPathString(c.conflict);
      return CONFLICT;
    }
    if (!c.report && !c.finished) return WORKING;
    while (!c.done.isEmpty())
    {
      ZipEntry e = c.done.get(0);
      String name = e.getName().replace('/', '\\');
      if (out.size() + name.getBytes().length + 8 > room) break;
      out.putPathString(name);
      out.putInt(cap(e.getSize()));
      c.done.remove(0);
    }
    return c.finished && c.done.isEmpty() ? COPY_DONE : out.size() > 0 ? LISTING : WORKING;
  }

  private class Copy extends Thread
  {
    final File zip, to;
    final boolean report, writable;
    /** Names of entries left out, and folders (ending with "/") whose entries are, in lower case. */
    final List<String> skip;
    final List<ZipEntry> done = new ArrayList<ZipEntry>();
    String conflict;
    int answer = -1;
    boolean finished, failed;
    volatile boolean cancelled;

    Copy(File zip, File to, boolean report, boolean writable, List<String> skip)
    {
      this.zip = zip;
      this.to = to;
      this.report = report;
      this.writable = writable;
      this.skip = skip;
      setDaemon(true);
    }

    private boolean skipped(String name)
    {
      String n = name.replace('\\', '/').replaceAll("^/+", "").toLowerCase();
      for (String x : skip)
        if (n.equals(x) || x.endsWith("/") && n.startsWith(x)) return true;
      return false;
    }

    public void run()
    {
      try (ZipFile z = new ZipFile(zip))
      {
        for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements() && !cancelled; )
        {
          ZipEntry e = en.nextElement();
          if (skipped(e.getName())) continue;
          File f;
          try { f = under(to, e.getName(), false); }
          catch (FileNotFoundException outside) { continue; }
          if (e.isDirectory())
          {
            f.mkdirs();
            continue;
          }
          if (f.exists() && keep(e.getName().replace('/', '\\'))) continue;
          f.getParentFile().mkdirs();
          try (InputStream in = z.getInputStream(e)) { Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING); }
          if (e.getTime() != -1) f.setLastModified(e.getTime());
          f.setWritable(writable);
          synchronized (Agent.this) { done.add(e); }
        }
      }
      catch (Exception e)
      {
        System.out.println("Agent(" + server + "): copy of " + zip + " failed: " + e);
        synchronized (Agent.this) { failed = true; }
      }
      synchronized (Agent.this) { finished = true; }
    }

    /** Asks about a file that exists; true keeps it. */
    boolean keep(String name) throws InterruptedException
    {
      synchronized (Agent.this)
      {
        conflict = name;
        answer = -1;
        while (answer < 0 && !cancelled) Agent.this.wait();
        conflict = null;
        return answer == 0 || cancelled;
      }
    }
  }

  private class FileCopy extends Copy
  {
    final String pattern, name;

    FileCopy(File folder, File to, boolean report, boolean writable, String pattern, String name)
    {
      super(folder, to, report, writable, new ArrayList<String>());
      this.pattern = "(?i)" + pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
      this.name = name;
    }

    public void run()
    {
      try
      {
        for (String n : names(zip))
        {
          File from = new File(zip, n);
          if (cancelled) break;
          if (from.isDirectory() || !n.matches(pattern)) continue;
          String as = name.indexOf('*') >= 0 || name.indexOf('?') >= 0 ? n : name;
          File f = child(to, as);
          if (f.exists() && keep(as)) continue;
          Files.copy(from.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
          f.setLastModified(from.lastModified());
          f.setWritable(writable);
          ZipEntry e = new ZipEntry(as);
          e.setSize(f.length());
          synchronized (Agent.this) { done.add(e); }
        }
      }
      catch (Exception e)
      {
        System.out.println("Agent(" + server + "): copy of " + zip + " failed: " + e);
        synchronized (Agent.this) { failed = true; }
      }
      synchronized (Agent.this) { finished = true; }
    }
  }
}
