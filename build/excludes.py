#!/usr/bin/env python3
"""Rewrites the compiler's exclusion list in pom.xml: the first-commit files that don't compile yet.

Compiles src/main/java, stubs/ and the generated R classes with javac, drops every file that has
an error, and repeats until the rest compiles; the dropped files become the <excludes> list.
Run `mvn -q generate-sources` first (R classes, library classes), then `python3 build/excludes.py`.
"""
import glob, os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
cp = subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.includeScope=compile',
                     '-Dmdep.outputFile=target/cp.txt'], capture_output=True, text=True)
jars = [j for j in open('target/cp.txt').read().strip().split(':') if j.endswith('.jar')]
classpath = ':'.join(jars + ['target/classes'])
srcs = [s for s in sorted(glob.glob('src/main/java/**/*.java', recursive=True)) if not re.search(r'\.\d\.java$', s)]
extra = sorted(glob.glob('stubs/**/*.java', recursive=True)) + sorted(glob.glob('target/generated-sources/r/**/*.java', recursive=True))
excluded = set()
while True:
    todo = [s for s in srcs if s not in excluded] + extra
    with open('target/excludes-srcs.txt', 'w') as f:
        f.write('\n'.join(todo))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-d', 'target/excludes-out',
                        '-cp', classpath, '@target/excludes-srcs.txt'], capture_output=True, text=True)
    bad = set(m.group(1) for m in re.finditer(r'^(\S+\.java):\d+: error', r.stderr, re.M))
    if not bad:
        break
    outside = bad - set(srcs)
    if outside:
        sys.exit('errors outside the first commit\'s files:\n' + r.stderr[:5000])
    excluded |= bad
lines = ['            <exclude>%s</exclude>' % os.path.relpath(s, 'src/main/java') for s in sorted(excluded)]
lines += ['            <exclude>%s</exclude>' % os.path.relpath(s, 'src/main/java')
          for s in sorted(glob.glob('src/main/java/**/*.java', recursive=True)) if re.search(r'\.\d\.java$', s)]
pom = open('pom.xml').read()
pom = re.sub(r'(<excludes>\n).*?(\n\s*</excludes>)', lambda m: m.group(1) + '\n'.join(lines) + m.group(2), pom, count=1, flags=re.S)
open('pom.xml', 'w').write(pom)
print('%d files out of the build' % len(lines))
