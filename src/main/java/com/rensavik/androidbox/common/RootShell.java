package com.rensavik.androidbox.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 执行shell命令 */
public class RootShell {

	/**
	 * 以普通shell执行命令，返回输出结果
	 */
	public String norootexecute(String cmd) {
		String[] cmds = { cmd };
		return norootexecute(cmds);
	}

	/**
	 * 以普通shell执行命令，返回输出结果
	 */
	public String norootexecute(String[] cmds) {
		return norootexecute(cmds, true);
	}

	/**
	 * 以普通shell执行命令，返回输出结果
	 * 
	 * @param getError 是否同时读取错误输出
	 */
	public String norootexecute(String[] cmds, boolean getError) {
		// Starts a fresh sh per call and writes each command, then exit. It drains stdout and,
		// optionally, stderr, then waits for the process to end.
		String result = "";
		DataInputStream dis = null;
		DataInputStream des = null;
		DataOutputStream dos = null;

		Process process = null;
		try {
			process = Runtime.getRuntime().exec("sh");
		} catch (IOException io) {
			io.printStackTrace();
		}
		dos = new DataOutputStream(process.getOutputStream());
		dis = new DataInputStream(process.getInputStream());
		if (getError)
			des = new DataInputStream(process.getErrorStream());

		try {
			for (String cmd : cmds) {
				dos.writeBytes(cmd + "\n");
				dos.flush();
			}
			// exit makes the shell terminate. Without it, waitFor never returns.
			dos.writeBytes("exit\n");
			dos.flush();
			result = readOutput(process, dis, des, getError);

			dis.close();
			dos.close();
			if (getError)
				des.close();
		} catch (Exception e) {
			// On failure, the exception message replaces any output already collected.
			result = e.getMessage();
		}

		return result;
	}

	/**
	 * 以root权限执行命令，返回输出结果
	 */
	public String execute(String cmd) {
		String[] cmds = { cmd };
		return execute(cmds);
	}

	/**
	 * 以root权限执行命令，返回输出结果
	 */
	public String execute(String[] cmds) {
		return execute(cmds, true);
	}

	/**
	 * 以root权限执行命令，返回输出结果
	 * 
	 * @param getError 是否同时读取错误输出
	 */
	public String execute(String[] cmds, boolean getError) {
		String result = "";
		DataInputStream dis = null;
		DataInputStream des = null;
		DataOutputStream dos = null;

		Process process = null;
		try {
			// su -c sh runs the shell as root. The flow is the same as norootexecute, but failures
			// return "ERROR: " plus the message.
			process = Runtime.getRuntime().exec("su -c sh");
		} catch (IOException e1) {
			return "ERROR: " + e1.getMessage();
		}
		dos = new DataOutputStream(process.getOutputStream());
		dis = new DataInputStream(process.getInputStream());
		if (getError)
			des = new DataInputStream(process.getErrorStream());

		try {
			for (String cmd : cmds) {
				dos.writeBytes(cmd + "\n");
				dos.flush();
			}
			dos.writeBytes("exit\n");
			dos.flush();
			result = readOutput(process, dis, des, getError);

			dis.close();
			dos.close();
			if (getError)
				des.close();
		} catch (Exception e) {
			result = "ERROR: " + e.getMessage();
		}

		return result;
	}
	
	/**
	 * 向已有进程写入命令，不读取结果
	 */
	public void invokeShellCmd(Process process, String[] cmds) {
		// Writes to the given process without sending exit or closing the stream, so the process
		// keeps running and reading its output is left to the caller. A null process is ignored.
		if (process != null) {
			DataOutputStream dos = new DataOutputStream(process.getOutputStream());
			try {
				for (String cmd : cmds) {
					dos.writeBytes(cmd + "\n");
					dos.flush();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Reads stdout to its end, and stderr on a separate thread when getError is set, so neither
	 * pipe fills; then waits for the process. Stdout lines come before stderr lines, each ending
	 * with a newline.
	 */
	private static String readOutput(Process process, DataInputStream dis, DataInputStream des,
			boolean getError) throws IOException, InterruptedException {
		String result = "";
		StringBuilder err = new StringBuilder();
		Thread errReader = getError ? drain(des, err) : null;
		String line;
		while ((line = dis.readLine()) != null) {
			result += line + "\n";
		}
		process.waitFor();

		if (getError) {
			errReader.join();
			result += err;
		}
		return result;
	}

	/** 在后台线程中读取流直至结束，每行追加换行 */
	private static Thread drain(final DataInputStream in, final StringBuilder out) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null)
						out.append(line).append("\n");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}
}
