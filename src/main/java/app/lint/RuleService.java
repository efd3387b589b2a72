package app.lint;

import com.altatix.linter.LintRule;
import com.altatix.linter.rule.LoadedRules;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

/**
 * Each method follows the Kotlin suspend convention, returning the result directly or
 * COROUTINE_SUSPENDED and resuming the continuation later.
 */
public interface RuleService {
    Object loadRules(Path rulePath, Continuation<? super LoadedRules> continuation);

    Object applyRule(Path filePath, LintRule rule, Continuation<? super String> continuation);

    Object fixSource(Path filePath, String rawSource, String message, Continuation<? super String> continuation);

    Object isIgnored(Path filePath, String ruleId, Continuation<? super Boolean> continuation);
}
