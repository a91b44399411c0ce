#!/usr/bin/env python3
"""Rewrites the compiler's exclusion lists in pom.xml: the files that don't compile yet.

Compiles src/main/java, stubs/ and the generated R classes with javac, drops every file of
src/main/java that has an error, and repeats until the rest compiles; the dropped files become the
<excludes> list. The tests that don't compile against the rest become <testExcludes>.
Run `mvn -q generate-sources` first (R classes, library classes), then `python3 build/excludes.py`.
"""
import glob, os, re, shutil, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)


def jars(scope):
    subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.includeScope=' + scope,
                    '-Dmdep.outputFile=target/cp-%s.txt' % scope], capture_output=True, text=True)
    return [j for j in open('target/cp-%s.txt' % scope).read().strip().split(':') if j.endswith('.jar')]


def fixpoint(files, fixed, classpath, out):
    """Drops the files of `files` that have errors until the rest and `fixed` compile together."""
    dropped = set()
    while True:
        shutil.rmtree(out, ignore_errors=True)
        with open('target/excludes-srcs.txt', 'w') as f:
            f.write('\n'.join([s for s in files if s not in dropped] + fixed))
        r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-d', out,
                            '-cp', classpath, '@target/excludes-srcs.txt'], capture_output=True, text=True)
        bad = set(m.group(1) for m in re.finditer(r'^(\S+\.java):\d+: error', r.stderr, re.M))
        if not bad:
            return dropped
        if bad - set(files):
            sys.exit('errors outside the files that may be left out:\n' + r.stderr[:5000])
        dropped |= bad


pieces = sorted(s for s in glob.glob('src/main/java/**/*.java', recursive=True) if re.search(r'\.\d\.java$', s))
srcs = sorted(s for s in glob.glob('src/main/java/**/*.java', recursive=True) if s not in pieces)
fixed = sorted(glob.glob('stubs/**/*.java', recursive=True)) + sorted(glob.glob('target/generated-sources/r/**/*.java', recursive=True))
excluded = fixpoint(srcs, fixed, ':'.join(jars('compile') + ['target/classes']), 'target/excludes-out')

tests = sorted(glob.glob('src/test/java/**/*.java', recursive=True))
test_classpath = ':'.join(jars('test') + ['target/excludes-out', 'target/aar-test-classes', 'target/classes'])
test_excluded = fixpoint(tests, [], test_classpath, 'target/excludes-test-out') if tests else set()

lines = ['            <exclude>%s</exclude>' % os.path.relpath(s, 'src/main/java') for s in sorted(excluded) + pieces]
test_lines = ['            <testExclude>%s</testExclude>' % os.path.relpath(s, 'src/test/java') for s in sorted(test_excluded)]
if not test_lines:
    test_lines = ['            <testExclude>none</testExclude>']
pom = open('pom.xml').read()
pom = re.sub(r'(<excludes>\n).*?(\n\s*</excludes>)', lambda m: m.group(1) + '\n'.join(lines) + m.group(2), pom, count=1, flags=re.S)
pom = re.sub(r'(<testExcludes>\n).*?(\n\s*</testExcludes>)', lambda m: m.group(1) + '\n'.join(test_lines) + m.group(2), pom, count=1, flags=re.S)
open('pom.xml', 'w').write(pom)
print('%d files out of the build (%d PlaybackService pieces), %d tests' % (len(lines), len(pieces), len(test_excluded)))
