# Stand-in for the host IDE's test runner helper for unittest; see pytest_runner.py.
from pytest_runner import run

run("unittest")
