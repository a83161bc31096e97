# Stand-in for the host IDE's test runner helper: runs pytest, or unittest, on the arguments the
# plug-in builds: --path <p> or --target <t>..., helper arguments, "--", framework arguments.
import os
import sys


def run(framework):
    args = sys.argv[1:]
    split = args.index("--") if "--" in args else len(args)
    helper_args, framework_args = args[:split], args[split + 1:]
    paths = [helper_args[i + 1] for i, a in enumerate(helper_args[:-1]) if a == "--path"]
    targets = [helper_args[i + 1] for i, a in enumerate(helper_args[:-1]) if a == "--target"]
    if framework == "pytest":
        import pytest
        sys.exit(pytest.main(paths + (["--pyargs"] + targets if targets else []) + framework_args))
    import unittest
    names = []
    for path in paths:
        names += ["discover", "-s", path, "-t", os.getcwd()] if os.path.isdir(path) else [path]
    unittest.main(module=None, argv=[sys.argv[0]] + names + targets + framework_args)


if __name__ == "__main__":
    run("pytest")
