# Stand-in for the host IDE's Python debugger client: connects to the stand-in debugger, then runs
# the script or module as python would.
# Arguments: --multiprocess --client <host> --port <port> (--file <script> | --module --file <module>) <args>
import os
import runpy
import socket
import sys

args = sys.argv[1:]
host = args[args.index("--client") + 1]
port = int(args[args.index("--port") + 1])
file_index = args.index("--file")
target, program_args = args[file_index + 1], args[file_index + 2:]
module = "--module" in args[:file_index]
with socket.create_connection((host, port)) as connection:
    connection.sendall(f"pydevd client {os.getpid()} debugging {target}\n".encode())
print(f"Connected to debugger at {host}:{port}", flush=True)
sys.argv = [target] + program_args
if module:
    sys.path.insert(0, os.getcwd())
    runpy.run_module(target, run_name="__main__", alter_sys=True)
else:
    sys.path[0] = os.path.dirname(os.path.abspath(target))
    runpy.run_path(target, run_name="__main__")
