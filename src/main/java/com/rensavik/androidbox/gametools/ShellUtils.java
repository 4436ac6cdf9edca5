package com.rensavik.androidbox.gametools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行 shell 命令（普通或 root）
 */
public class ShellUtils {

	/**
	 * 是否能取得 root 权限
	 */
	public static boolean checkRootPermission() {
		return execCommand("echo root", true).result == 0;
	}

	/**
	 * 执行一条命令
	 */
	public static CommandResult execCommand(String command, boolean isRoot) {
		return execCommand(new String[] { command }, isRoot);
	}

	/**
	 * 依次执行多条命令，返回退出码与输出；进程无法启动时 result 为 -1
	 */
	public static CommandResult execCommand(String[] commands, boolean isRoot) {
		int result = -1;
		StringBuilder successMsg = new StringBuilder();
		StringBuilder errorMsg = new StringBuilder();
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			os = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				if (command == null) {
					continue;
				}
				os.write(command.getBytes());
				os.writeBytes("\n");
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			os = null;
			// 输出和错误分别读，避免缓冲区满后进程阻塞
			final Process p = process;
			final StringBuilder err = errorMsg;
			Thread errReader = new Thread() {
				public void run() {
					readAll(p.getErrorStream(), err);
				}
			};
			errReader.start();
			readAll(process.getInputStream(), successMsg);
			result = process.waitFor();
			errReader.join();
		} catch (IOException e) {
			errorMsg.append(e.getMessage());
		} catch (InterruptedException e) {
			errorMsg.append(e.getMessage());
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
			if (process != null) {
				process.destroy();
			}
		}
		return new CommandResult(result, successMsg.toString(), errorMsg.toString());
	}

	private static void readAll(java.io.InputStream in, StringBuilder out) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				synchronized (out) {
					out.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
		}
	}

	/**
	 * 命令执行结果：退出码、标准输出、错误输出
	 */
	public static class CommandResult {
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}
}
