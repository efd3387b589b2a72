/*
 * Declares lint operations on files in Kotlin continuation-passing form: loading rules, applying
 * one rule, replacing text, and deciding whether to skip.
 */
package app.lint.rules;

import com.altatix.linter.LintRule;
import com.altatix.linter.rule.LoadedRules;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

public interface LinterService {
    /**
     * Each method returns its typed result directly, or a suspension marker and later resumes the
     * continuation with it.
     */
    Object loadRules(Path path, Continuation<? super LoadedRules> continuation);
    Object applyRule(Path path, LintRule lintRule, Continuation<? super String> continuation);
    Object replaceInFile(Path path, String target, String replacement, Continuation<? super String> continuation);
    Object shouldSkip(Path path, String name, Continuation<? super Boolean> continuation);
}
