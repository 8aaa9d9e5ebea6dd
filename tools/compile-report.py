#!/usr/bin/env python3
"""Compiles every source file, excluded ones too, without failing, and prints the error count per file.

    python3 tools/compile-report.py            errors per file (all of src/main/java and stubs/ at once)
    python3 tools/compile-report.py --fixpoint also drops failing files until the rest compiles, and prints
                                               the files that would still fail, the exclusion list the build needs
    python3 tools/compile-report.py -v PATH..  also prints the error messages of the files under each PATH
    python3 tools/compile-report.py --fixpoint --update-pom   also writes that list into pom.xml's <excludes>

Needs one `mvn -q generate-sources` first (AAR classes in target/classes, R in target/generated-sources/r).
"""
import collections
import os
import re
import subprocess
import sys
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
# kept out on purpose: a copy of a library class under the library's own name (Glide ships the real one)
KEEP_OUT = {'src/main/java/com/bumptech/glide/load/ImageHeaderParserUtils.java'}
ERR = re.compile(r'^(\S+\.java):\d+: error:', re.M)


def classpath():
    if not os.path.exists('target/cp.txt') or os.path.getmtime('target/cp.txt') < os.path.getmtime('pom.xml'):
        subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'], check=True)
    return 'target/classes:' + open('target/cp.txt').read().strip()


def sources():
    out = []
    for top in ('src/main/java', 'stubs', 'target/generated-sources/r'):
        for d, _, fs in os.walk(top):
            out += [os.path.join(d, f) for f in fs if f.endswith('.java')]
    return sorted(out)


def compile_(files, cp, paths=()):
    with tempfile.TemporaryDirectory() as tmp:
        with open(tmp + '/args', 'w') as f:
            f.write('\n'.join(files))
        r = subprocess.run(['javac', '-proc:none', '-nowarn', '-XDshould-stop.ifError=FLOW', '-Xmaxerrs', '100000',
                            '-encoding', 'UTF-8', '--release', '17', '-d', tmp, '-cp', cp, '@' + tmp + '/args'],
                           capture_output=True, text=True)
    for block in re.split(r'\n(?=\S+\.java:\d+: )', r.stderr):
        if any(block.startswith(p) for p in paths):
            print(block)
    return collections.Counter(os.path.relpath(m) for m in ERR.findall(r.stderr))


def main():
    cp = classpath()
    files = sources()
    paths = [a for a in sys.argv[1:] if not a.startswith('-')]
    errs = compile_(files, cp, paths if '-v' in sys.argv else ())
    for f, n in sorted(errs.items(), key=lambda x: (-x[1], x[0])):
        print(f'{n:6d}  {f}')
    print(f'{sum(errs.values())} errors in {len(errs)} of {len(files)} files')
    if '--fixpoint' in sys.argv:
        failing = set(errs) | KEEP_OUT
        while errs:
            errs = compile_([f for f in files if f not in failing], cp)
            failing |= set(errs)
        print('\n# files that do not compile yet (the build\'s exclusion list):')
        for f in sorted(failing):
            print(f)
        if '--update-pom' in sys.argv:
            rel = sorted(re.sub(r'^(src/main/java|stubs)/', '', f) for f in failing)
            pom = open('pom.xml').read()
            block = ''.join(f'                <exclude>{f}</exclude>\n' for f in rel)
            pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + block.rstrip('\n') + m.group(2),
                         pom, count=1, flags=re.S)
            open('pom.xml', 'w').write(pom)


if __name__ == '__main__':
    main()
